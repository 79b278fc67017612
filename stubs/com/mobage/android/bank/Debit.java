/*
 * Stand-in for the sign-in platform's bank (com.mobage.android.bank.Debit), which no registry serves.
 * A transaction is not paid: continuing it cancels, unless a test's own call to payNextTransaction
 * lets the next one complete.
 */
package com.mobage.android.bank;

import com.mobage.android.Error;

public final class Debit {
    public static class Transaction {
    }

    public interface OnProcessTransactionWithDialogComplete {
        void onSuccess(Transaction transaction);

        void onError(Error error);

        void onCancel();
    }

    public interface OnProcessTransactionComplete {
        void onSuccess(Transaction transaction);

        void onError(Error error);
    }

    private static boolean payNext;

    private Debit() {
    }

    /** For a test only: the next continued transaction completes as paid. */
    public static synchronized void payNextTransaction() {
        payNext = true;
    }

    private static synchronized boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete callback) {
        if (takePayment()) {
            callback.onSuccess(new Transaction());
        } else {
            callback.onCancel();
        }
    }

    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete callback) {
        callback.onSuccess(new Transaction());
    }
}
