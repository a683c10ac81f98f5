/*
 * Mutable holder of five strings (cliUserWait, username, cliPasswordWait, password and hostname)
 * read and written through plain accessors. The fields are package-private, so classes in this
 * package can also set them directly, and all start null.
 */
package br.com.pelretra.adapter.connection;

public class Login {
    
    String cliUserWait;
    String username;
    String cliPasswordWait;
    String password;
    String hostname;
    
    public String getCliUserWait() {
        return cliUserWait;
    }

    public void setCliUserWait(String cliUserWait) {
        this.cliUserWait = cliUserWait;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCliPasswordWait() {
        return cliPasswordWait;
    }

    public void setCliPasswordWait(String cliPasswordWait) {
        this.cliPasswordWait = cliPasswordWait;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
