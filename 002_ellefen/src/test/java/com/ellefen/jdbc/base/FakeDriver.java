package com.ellefen.jdbc.base;

/**
 * A driver on the base for the base's tests: URLs jdbc:datadirect:base://..., connection class
 * FakeConnection (same package), no server.
 */
public class FakeDriver extends BaseDriver
{
}
