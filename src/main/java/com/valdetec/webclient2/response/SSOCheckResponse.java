/*
 * Successful response extended with an integer code and a nested cargo holding a connection string
 * and an SSO flag, all with getters and setters.
 */
package com.valdetec.webclient2.response;

public class SSOCheckResponse extends SuccessResponse {
    private int code;
    private Cargo cargo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Cargo getCargo() {
        return cargo;
    }

    public void setCargo(Cargo cargo) {
        this.cargo = cargo;
    }

    /**
     * Inner non-static class, so creating one directly needs an enclosing SSOCheckResponse
     * instance.
     */
    public class Cargo {
        String connection;
        boolean sso;

        public String getConnection() {
            return connection;
        }

        public void setConnection(String connection) {
            this.connection = connection;
        }

        public boolean isSso() {
            return sso;
        }

        public void setSso(boolean sso) {
            this.sso = sso;
        }
    }
}
