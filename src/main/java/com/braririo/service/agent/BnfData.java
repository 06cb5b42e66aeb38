/*
 * Collects command words into named slots and renders them as BNF grammar text. addSlot files
 * filtered words under a letter-only tag and a numeric key. updateBody then walks the slot list in
 * insertion order and writes the header, grammar name, slot declarations, a start rule and one
 * rule per slot into body. Slot order fixes both the declaration order and the sequence the start
 * rule expects, and body stays as it was until updateBody runs again.
 */
package com.braririo.service.agent;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BnfData {
    private static final String TAG = "BnfData";
    public static final int BNF_KEY_SHIFT = 100000;
    /**
     * Entries are matched as substrings. Most are delimiters that updateBody writes itself: tag
     * brackets, optional brackets, colon, bar and semicolon. A word holding one of them would
     * break the generated rule.
     */
    public static final String[] ILLEGAL_CHAR_ARRAY = {
            "!", "<", ">", "|", "[", "]", ":", "(", ")", "/", "*", ";", " ", "\n", "\b", "\t",
    };
    public String grammar; //grammar名稱
    protected List<BnfSlot> mSlotList = new ArrayList<>();
    public String body; //生成的Grammar結構

    // Constructor
    public BnfData(String grammar) {
        this.grammar = grammar;
    }

    /**
     * 新增一個參數，參數 tag 只接受英文字母
     * @param tag tag英文名稱
     * @param isRequired 此tag是否為必填
     * @param cmdKey 此tag中每筆文字的編號，僅接受大於等於0
     * @param cmds 此tag中每筆文字
     * @return 是否成功加入
     */
    public boolean addSlot(String tag, boolean isRequired, int cmdKey, String... cmds) {
        //須確認tag可用(僅限英文)
        if (false == tag.matches("[a-zA-Z]+")) {
            Log.e(TAG, "addSlot failed: tag only accept letter");
            return false;
        }
        //須確認cmdKey大於等於0
        if (cmdKey < 0) {
            Log.e(TAG, "addSlot failed: cmdKey only accept >=0");
            return false;
        }

        //取得原本slot
        BnfSlot targetSlot = null;
        // Tags compare case-sensitively, so "Act" and "act" are separate slots. isRequired is used
        // only when the slot is created below, so a later call for an existing tag keeps the
        // original flag.
        for (BnfSlot s : mSlotList) {
            if (s.tag.equals(tag)) {
                targetSlot = s;
                break;
            }
        }
        //若無slot，建立新slot
        if (targetSlot == null) {
            targetSlot = new BnfSlot(tag, isRequired);
            mSlotList.add(targetSlot);
        }

        //須過濾非法關鍵字
        Set<String> filteredCmdSet = new HashSet<>();
        // Example: cmds "open", "open", "go home", "" keep only "open". The repeat merges in the
        // set, "go home" fails on its space, and the empty string is logged and skipped.
        for (String string : cmds) {
            //null與空字串不接受
            if (string == null || string.isEmpty()) {
                Log.e(TAG, "addSlot.error: string = " + string);
                continue;
            }

            //非法字（標點、空白等）不接受
            boolean isOk = true;
            for (String checkString : ILLEGAL_CHAR_ARRAY) {
                if (string.contains(checkString)) {
                    Log.e(TAG, "addSlot.error: " + string +" contains illegal char " + checkString);
                    isOk = false;
                    break;
                }
            }
            if ( !isOk ) {
                continue;
            }

            filteredCmdSet.add(string);
        }
        // If every word was rejected the call returns false, and a slot created above for it
        // leaves the list again, so no rule without words is written.
        if (filteredCmdSet.isEmpty()) {
            if (targetSlot.cmdMap.isEmpty()) mSlotList.remove(targetSlot);
            return false;
        }

        //加入內容到slot
        targetSlot.addCmds(cmdKey, filteredCmdSet);

        return true;
    }

    /**
     * 將所有Slot整理成可讓IFlytek接受的Grammar格式
     * 根據結構不同可能會失敗，失敗後不會修改body
     * @return 整理成功
     */
    public boolean updateBody() {
        if (grammar == null || mSlotList == null) {
            Log.d(TAG, "BnfData.genBody fail: data missing");
            return false;
        }

        StringBuilder sb = new StringBuilder();
        //Grammar 格式表頭
        sb.append("#BNF+IAT 1.0 UTF-8;\n");
        // !grammar
        sb.append("!grammar " + grammar + ";\n");
        // !slot
        for (int i = 0; i < mSlotList.size(); i++) {
            BnfSlot slot = mSlotList.get(i);
            sb.append("!slot <"+slot.tag+">;\n"); //結尾分號帶斷行
        }
        // start
        sb.append("!start <cmdStart>;\n"); //跟在slot後，故換行
        sb.append("<cmdStart>:");
        // Example: a required Act followed by an optional Obj gives "<cmdStart>:<Act>[<Obj>];".
        for (int i = 0; i < mSlotList.size(); i++) {
            BnfSlot slot = mSlotList.get(i);
            if (slot.isRequired) {
                sb.append("<" + slot.tag + ">"); //Required
            } else {
                sb.append("[<" + slot.tag + ">]"); //optional
            }
        }
        sb.append(";\n"); //段落結尾行

        // slots
        for (int i = 0; i < mSlotList.size(); i++) {
            //讀取 slot
            BnfSlot slot = mSlotList.get(i);
            //每個 slot 定義各佔一行
            sb.append("<"+slot.tag+">:");

            //此 slot 下依 cmdKey 分組的內容
            HashMap<Integer, Set<String>> map = slot.cmdMap;
            // cmdKey values never reach the output, because all groups flatten into one
            // alternation. Key order and word order follow HashMap and HashSet iteration, not
            // insertion. Example: Obj with key 1 {"light","lamp"} and key 2 {"fan"} renders as
            // some ordering of "<Obj>:light|lamp|fan;".
            Set<Integer> keySet = map.keySet();
            int groupIndex = 0;
            for (Integer key : keySet) {
                Set<String> stringSet =  map.get(key);

                //同一 cmdKey 下的多筆文字，以 | 連接
                int wordIndex = 0;
                for (String s : stringSet) {
                    boolean isLast = false;
                    // Every word except the last one of the last group is followed by a bar, and
                    // that final word gets the semicolon instead. This relies on addSlot never
                    // storing an empty group.
                    if (groupIndex == keySet.size() - 1 && wordIndex == stringSet.size() - 1) {
                        isLast = true;
                    }
                    if (isLast) {
                        sb.append(s);
                        sb.append(";\n"); //段落結尾換行
                    } else {
                        sb.append(s);
                        sb.append("|"); //接續符號
                    }
                    wordIndex++;
                }
                groupIndex++;
            }

        } //slots for loop

        body = sb.toString();
        return true;
    }

    public static class BnfSlot {
        public String tag;
        public boolean isRequired = true;

        //依 cmdKey 分組的指令集
        public HashMap<Integer, Set<String>> cmdMap = new HashMap<>();

        // Constructor
        public BnfSlot(String tag, boolean isRequired) {
            this.tag = tag;
            this.isRequired = isRequired;
        }

        /**
         * Neither overload filters words. The group for cmdKey is created on first use, and later
         * calls with the same key merge into it rather than replacing it.
         */
        public void addCmds(int cmdKey, String[] cmds) {
            Set<String> set = cmdMap.get(cmdKey);
            if (set == null) {
                set = new HashSet<String>();
                cmdMap.put(cmdKey, set);
            }
            for (int i = 0; i < cmds.length; i++) {
                set.add(cmds[i]);
            }
        }

        public void addCmds(int cmdKey, Set<String> cmds) {
            Set<String> set = cmdMap.get(cmdKey);
            if (set == null) {
                set = new HashSet<String>();
                cmdMap.put(cmdKey, set);
            }
            set.addAll(cmds);
        }
    } //class BnfSlot

} //class BnfData
