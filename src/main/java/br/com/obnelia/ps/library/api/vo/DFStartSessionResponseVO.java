/*
 * One class serves both levels: the outer object carries dfSession, and that inner object carries
 * dfToken and accessID. The token is therefore read through getDfSession().getDfToken().
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * The DF session: the answer holds it under dfSession, with its token and access id.
 */
public class DFStartSessionResponseVO implements Serializable {

    private DFStartSessionResponseVO dfSession;
    private String dfToken;
    private String accessID;

    public DFStartSessionResponseVO getDfSession() {
        return dfSession;
    }

    public String getDfToken() {
        return dfToken;
    }

    public String getAccessID() {
        return accessID;
    }
}
