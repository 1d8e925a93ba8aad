/*
 * Opens one pooled H2 database per JVM and shares it as a DataSource. open picks the URL, runs the
 * schema and seed scripts on an empty database, then publishes the pool through setDataSource,
 * which getConnection reads. open must run before any getConnection, which fails until then.
 */
package com.calvodex.servicedesk.server;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

import com.adventnet.persistence.TableDefinition;

/**
 * The database of the help desk: opens the H2 database named by the settings and holds the
 * connection source that the persistence layer uses. A new database gets the schema and the
 * seed rows that ship in the resources.
 */
public final class Database {

    private static final Logger LOGGER = Logger.getLogger(Database.class.getName());

    /**
     * Volatile because getConnection and getDataSource read it without the lock that open holds.
     */
    private static volatile DataSource dataSource;

    private Database() {
    }

    /**
     * Opens the database of the setting db.url (empty: the file database servicedesk in data.dir),
     * once per JVM; a database without tables gets db/schema.sql and db/seed.sql.
     */
    public static synchronized void open() throws SQLException {
        // A second call keeps the first database and ignores any changed settings.
        if (dataSource != null) {
            return;
        }
        String url = ServiceDeskServer.getSetting("db.url"); //NO I18N
        if (url == null || url.trim().isEmpty()) {
            // Normalized to an absolute path so the H2 URL does not depend on the working folder.
            File dir = new File(ServiceDeskServer.getSetting("data.dir")).toPath().toAbsolutePath().normalize().toFile(); //NO I18N
            dir.mkdirs();
            url = "jdbc:h2:" + new File(dir, "servicedesk").getAbsolutePath(); //NO I18N
        }
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", ""); //NO I18N
        try (Connection con = pool.getConnection(); Statement st = con.createStatement()) {
            if (isNew(st)) {
                LOGGER.log(Level.INFO, "Creating the database {0}", url); //NO I18N
                // The schema runs before the seed, since the seed rows need the tables.
                st.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql'"); //NO I18N
                st.execute("RUNSCRIPT FROM 'classpath:/db/seed.sql'"); //NO I18N
            }
        } catch (SQLException e) {
            // On a failure the pool is closed and dataSource stays null, so a later open starts
            // over.
            pool.dispose();
            throw e;
        }
        setDataSource(pool);
    }

    private static boolean isNew(Statement st) throws SQLException {
        // No tables in the PUBLIC schema marks the database as new; a database with even one table
        // is left as it is.
        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) { //NO I18N
            rs.next();
            return rs.getInt(1) == 0;
        }
    }

    /** Sets the connection source the persistence layer uses. */
    public static void setDataSource(DataSource source) {
        // open also sets the source through here, so every change of source, the first included,
        // calls TableDefinition.clear.
        dataSource = source;
        TableDefinition.clear();
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    /** A new connection from the open database; the caller closes it. */
    public static Connection getConnection() throws SQLException {
        // Read once into a local, so the null check and the call use the same source.
        DataSource ds = dataSource;
        if (ds == null) {
            throw new SQLException("The database is not open"); //NO I18N
        }
        return ds.getConnection();
    }
}
