// Part of the persistence framework's stand-in: the JTA transaction manager over one JDBC connection.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import com.adventnet.db.api.RelationalAPI;

/**
 * Transactions of the current thread: begin takes a connection out of auto-commit, and every
 * DataAccess operation on the thread runs on it until commit or rollback. A suspended
 * transaction leaves the thread until it is resumed.
 */
public final class PersistenceTransactionManager implements TransactionManager {

    private static final PersistenceTransactionManager INSTANCE = new PersistenceTransactionManager();

    private final ThreadLocal<Tx> current = new ThreadLocal<>();

    public static PersistenceTransactionManager getInstance() {
        return INSTANCE;
    }

    /** The connection of the thread's transaction, or null. */
    Connection currentConnection() {
        Tx tx = current.get();
        return tx == null ? null : tx.connection;
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("A transaction is already active on this thread"); //NO I18N
        }
        try {
            Connection con = RelationalAPI.getInstance().getConnection();
            con.setAutoCommit(false);
            current.set(new Tx(con));
        } catch (SQLException e) {
            throw system(e);
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        Tx tx = take();
        tx.commit();
    }

    @Override
    public void rollback() throws SystemException {
        take().rollback();
    }

    private Tx take() throws SystemException {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active on this thread"); //NO I18N
        }
        current.remove();
        return tx;
    }

    @Override
    public int getStatus() {
        Tx tx = current.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    @Override
    public Transaction getTransaction() {
        return current.get();
    }

    @Override
    public void setRollbackOnly() {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active on this thread"); //NO I18N
        }
        tx.setRollbackOnly();
    }

    /**
     * The seconds argument is ignored, whereas JTA applies it to transactions begun afterward on
     * this thread, with 0 restoring the default timeout.
     */
    @Override
    public void setTransactionTimeout(int seconds) {
        // Transactions here do not time out.
    }

    @Override
    public Transaction suspend() {
        Tx tx = current.get();
        current.remove();
        return tx;
    }

    @Override
    public void resume(Transaction tx) throws InvalidTransactionException {
        if (tx == null) {
            return;
        }
        if (!(tx instanceof Tx)) {
            throw new InvalidTransactionException(String.valueOf(tx));
        }
        if (current.get() != null) {
            throw new IllegalStateException("A transaction is already active on this thread"); //NO I18N
        }
        current.set((Tx) tx);
    }

    private static SystemException system(Exception e) {
        SystemException se = new SystemException(e.getMessage());
        se.initCause(e);
        return se;
    }

    /** One transaction: its connection and state. */
    private static final class Tx implements Transaction {

        private final Connection connection;
        private int status = Status.STATUS_ACTIVE;

        Tx(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                rollback();
                throw new RollbackException("The transaction was marked for rollback"); //NO I18N
            }
            try {
                connection.commit();
                status = Status.STATUS_COMMITTED;
            } catch (SQLException e) {
                rollback();
                throw system(e);
            } finally {
                close();
            }
        }

        @Override
        public void rollback() throws SystemException {
            try {
                connection.rollback();
                status = Status.STATUS_ROLLEDBACK;
            } catch (SQLException e) {
                throw system(e);
            } finally {
                close();
            }
        }

        private void close() {
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException e) {
                // The connection is gone already.
            }
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        /**
         * This stub always throws instead of enlisting, unlike JTA, where an XA resource is
         * enlisted in the transaction and the call returns whether that succeeded.
         */
        @Override
        public boolean enlistResource(XAResource res) {
            throw new UnsupportedOperationException("XA resources are not used"); //NO I18N
        }

        @Override
        public boolean delistResource(XAResource res, int flag) {
            throw new UnsupportedOperationException("XA resources are not used"); //NO I18N
        }

        /**
         * This stub always throws, unlike JTA, where the Synchronization is registered and gets
         * beforeCompletion before the transaction completes and afterCompletion, with the final
         * status, after it.
         */
        @Override
        public void registerSynchronization(Synchronization sync) {
            throw new UnsupportedOperationException("Synchronizations are not used"); //NO I18N
        }
    }
}
