/*
 * Starts the help desk in a fixed order. The settings load when the class loads; start then opens
 * the database, makes the mail drop folder, builds a Jetty context with sessions, filters and
 * servlets, starts it, and finally starts the job scheduler and the task scheduler. stop undoes
 * the running parts in reverse, and Database reads its settings through getSetting.
 */
package com.calvodex.servicedesk.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import com.adventnet.authentication.AuthenticationFilter;
import com.adventnet.client.view.web.ViewServlet;
import com.adventnet.servicedesk.mesolutions.sso.SDPSessionListener;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.servicedesk.common.filter.AccountFilter;
import com.calvodex.servicedesk.mvc.ActionServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The start of the help-desk server: reads the settings, opens the database and runs the web server
 * with the action dispatcher, the API servlet, the list views, the filter and listener, and the
 * scheduled tasks.
 */
public class ServiceDeskServer {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskServer.class.getName());

    private static final Properties SETTINGS = new Properties();

    static {
        // Loaded once, when the class is first used; a read failure becomes an
        // IllegalStateException, so the class fails to initialize.
        try (InputStream in = ServiceDeskServer.class.getResourceAsStream("/servicedesk.properties")) { //NO I18N
            SETTINGS.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A web session ends after this long without a request. */
    private static final int SESSION_TIMEOUT_SECONDS = 30 * 60;

    private Server server;

    private final TaskScheduler scheduler = new TaskScheduler();

    /**
     * A setting from servicedesk.properties, or the system property of the same name when set.
     */
    public static String getSetting(String name) {
        // The system property wins, so -Dhttp.port=0 overrides the file's port.
        return System.getProperty(name, SETTINGS.getProperty(name));
    }

    /**
     * Starts the server on the port of the settings (0 takes a free port) and returns it.
     */
    public Server start() throws Exception {
        // The database opens before the web server, so no request arrives before it exists.
        Database.open();
        new File(getSetting("mail.drop.dir")).mkdirs(); //NO I18N
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // A missing or non-numeric port setting throws NumberFormatException here, before anything
        // listens.
        connector.setPort(Integer.parseInt(getSetting("http.port"))); //NO I18N
        server.addConnector(connector);
        // SESSIONS gives the context a session handler, which register later sets the timeout on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/"); //NO I18N
        register(context);
        server.setHandler(context);
        server.start();
        // Both schedulers start only after the web server has started.
        JobScheduler.start();
        scheduler.start("/schedules.json"); //NO I18N
        LOGGER.log(Level.INFO, "Help desk serving on port {0}", String.valueOf(getPort())); //NO I18N
        return server;
    }

    /**
     * Registers the servlets, filters and listeners of the program on the context.
     */
    private void register(ServletContextHandler context) {
        // Both filters map every path for direct requests only; Jetty runs them in the order
        // added, so authentication comes before AccountFilter.
        context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)); //NO I18N
        context.addFilter(AccountFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)); //NO I18N
        context.addEventListener(new SDPSessionListener());
        context.getSessionHandler().setMaxInactiveInterval(SESSION_TIMEOUT_SECONDS);
        context.addServlet(ActionServlet.class, "*.do"); //NO I18N
        // API uploads are parsed as multipart, spooling to the JVM's temporary folder.
        context.addServlet(APIServlet.class, "/api/v3/*").getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"))); //NO I18N
        context.addServlet(ViewServlet.class, "/views/*"); //NO I18N
    }

    public int getPort() {
        // getLocalPort gives the port actually bound, so with port 0 the log and callers see the
        // free port that was taken.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        // Tasks stop before the web server; the database stays open.
        scheduler.stop();
        JobScheduler.stop();
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        ServiceDeskServer sd = new ServiceDeskServer();
        sd.start();
        // join keeps main waiting until the server stops.
        sd.server.join();
    }
}
