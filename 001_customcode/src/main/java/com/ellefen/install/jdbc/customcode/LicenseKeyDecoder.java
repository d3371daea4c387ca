package com.ellefen.install.jdbc.customcode;

//
// Resolves one licence key token of the config text to its licence status, e.g. "Oracle 8 CPU".
// The key format is not part of this tree, so no token is recognised: each resolves to no
// status (""), and rewriteJarFiles gives every jar the path of a jar with no licence.
//
public class LicenseKeyDecoder {

    public LicenseKeyDecoder() {
    }

    public String resolve(String token, String cpu) {
        return "";
    }
}
