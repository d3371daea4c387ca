/*
 * Sends a login call with a username and password to the login endpoint and parses the reply into
 * a single DescribeResult. login stores both values in fields that writeBody reads. The header
 * holds only call options and, unlike every other message here, no session header.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.DescribeResult;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;

import java.io.IOException;

public class LoginMessage extends SoapWriter {
    private String username;
    private String password;

    public LoginMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public DescribeResult login(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        return DescribeResult.parse(sendRequest(ApiEndpoint.LOGIN, OperationType.LOGIN, "Login"));
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        pop();
        startElement("soap:Body");
        // The username and password are written as plain child elements of login, in that order,
        // with no namespace prefix of their own.
        startElement("login", "xmlns", NamespaceType.PARTNER.getUri());
        writeElement("username", username);
        writeElement("password", password);
        pop();
        pop();
        pop();
    }
}
