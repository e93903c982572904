package demo;

import java.io.Serializable;

/** The example's class: its UID line is tagged, and one line is for DEBUG only. */
public class Account implements Serializable {
//AUTO_SUID    private static final long serialVersionUID = 1L;

    private long balance;

    /** Serializable only through Account, so GetClassname marks it with '!'. */
    public static class Savings extends Account {
        private int rate;
    }

    public void deposit(long amount) {
        balance += amount;
        System.out.println("balance " + balance); // @IF_LINE@ DEBUG
    }
}
