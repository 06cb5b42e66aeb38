/*
 * Declares an empty class with no fields or methods.
 */
package com.braririo.service.agent;

public class IFlyResult {}
