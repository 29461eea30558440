// Stand-in for the outside installer API's "user canceled" exception, written from its callers in src/.
package com.install4j.api.context;

public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("canceled by the user");
    }
}
