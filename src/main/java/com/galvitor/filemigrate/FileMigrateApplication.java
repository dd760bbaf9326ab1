/*
 * Boots the service. main prepares the install, data, log and tmp directories and their system
 * properties, builds a Jetty server from jetty.xml when one is found or from a bare port
 * otherwise, and replaces its connectors with a single HTTPS connector when a keystore file exists
 * or a plain HTTP one otherwise. It then points a web app at a web.xml found through a class
 * loader over the data directory, starts the migration engine if its properties pass validation,
 * and runs Jetty until it stops. The constructor is the Jersey application: it registers the
 * controller package, a snake_case Jackson provider, validation, logging bridges and the Swagger
 * listing. A static field holds the engine. Start refuses while one is held, stop clears it, and
 * restart chains the two.
 */
package com.galvitor.filemigrate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.galvitor.filemigrate.model.Constants;

import io.swagger.config.ScannerFactory;
import io.swagger.jaxrs.config.ReflectiveJaxrsScanner;
import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;
import io.swagger.models.Contact;
import io.swagger.models.ExternalDocs;
import io.swagger.models.Info;
import io.swagger.models.License;
import io.swagger.models.Swagger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.servlet.ServletContext;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Context;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Slf4jLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.glassfish.jersey.servlet.WebComponent;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Mounts every resource under /api, matching the Swagger basePath set in the constructor.
 */
@ApplicationPath("api")
public class FileMigrateApplication extends ResourceConfig
{
    private static final Logger log = Logger.getLogger(FileMigrateApplication.class);
    /**
     * Shared by the static start, stop and restart methods; null means no engine is running.
     */
    private static FileMigrateServer fileMigrateServer;
    @SneakyThrows
    public FileMigrateApplication(@Context ServletContext servletContext)
    {
    		packages(new String[] {Constants.PACKAGE+".controller"});
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", true);
        // With service lookup off, Jersey uses only the features registered here, not ones found
        // through META-INF/services files.
        property("jersey.config.server.disableMetainfServicesLookup", true);
        property("jersey.config.server.exception.processResponseErrors", true);
        property("jersey.config.server.tracing.type", "ON_DEMAND");
        property("jersey.config.server.wadl.disableWadl", true);

        register(ValidationFeature.class);
        ObjectMapper mapper = new ObjectMapper();
        // With this strategy a Java property such as userName is read and written as user_name in
        // JSON.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        register(new JacksonJsonProvider(mapper));
        
        // Removing the root handlers before installing the bridge sends java.util.logging records
        // only through SLF4J, so they are not printed twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        Log.setLog(new Slf4jLog());
        // Boolean.valueOf gives false for a missing property, so request and response logging,
        // entities included, is on only when the debug property reads "true" in any case.
        if (Boolean.valueOf(System.getProperty(Constants.PROCESS+".debug"))) {
            register(new LoggingFilter(java.util.logging.Logger.getLogger(WebComponent.class.getName()), true));
        }
        
        // This filter drops only the WebComponent messages that contain this text. It applies
        // whether or not debug logging is on.
        java.util.logging.Logger.getLogger(WebComponent.class.getName()).setFilter(new Filter() {
          @Override
          public boolean isLoggable(LogRecord record) {
            return !record.getMessage().contains("Only resource methods using @FormParam");
          }
        });

        ReflectiveJaxrsScanner scanner = new ReflectiveJaxrsScanner();
        register(ApiListingResource.class);
        register(SwaggerSerializers.class);
        // Stored in the servlet context under the name "swagger", beside the listing resources
        // registered above.
        servletContext.setAttribute("swagger", new Swagger()
                .basePath("/api")
                .info(new Info()
                        .contact(new Contact().email("support@acme.example").name("Acme Support"))
                        .description("Service to migrate files from MapR-FS to Amazon S3")
                        .license(new License()
                                .name("Acme License")
                                .url("http://www.acme.example/resources/eula"))
                        .termsOfService("http://www.acme.example/resources/eula")
                        .title("Acme FileMigrate")
                        .version("1.0.0"))
                .externalDocs(new ExternalDocs("Further documentation", "http://docs.acme.example")));
        // Scans the same controller package that packages() registered, so the listing covers the
        // served endpoints.
        scanner.setResourcePackage(Constants.PACKAGE+".controller");
        ScannerFactory.setScanner(scanner);
    }

    /**
     * Creates only the last level of the path, since it calls mkdir and not mkdirs. A missing
     * parent ends the process with status 1. An existing path is accepted as it is.
     */
    private static void mkdir(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                System.err.println("unable to create " + dir);
                System.exit(1);
            }
        }
    }

    /**
     * Rewrites the property to "true" only when it is "t" or "true" in any case. A null or any
     * other value becomes "false": "T" gives "true", "yes" gives "false".
     */
    private static void booleanizeProperty(String prop) {
        String propStr = System.getProperty(prop);
        System.setProperty(prop,  Boolean.valueOf(!(propStr == null || (!propStr.equalsIgnoreCase("t") && !propStr.equalsIgnoreCase("true")))).toString());
    }
    
    @SneakyThrows
    public static void startFileMigrateServer(Properties props) {
		// A second engine would upload beside the first, and stop would reach only one of them.
		if (fileMigrateServer != null) {
			// Logging a new Exception records a stack trace showing who asked for the second
			// start. Nothing else happens.
			log.warn(new Exception("FileMigrateServer already running."));
			return;
		}
		fileMigrateServer = new FileMigrateServer(props);
		fileMigrateServer.start();
	}
	
	@SneakyThrows
	public static void stopFileMigrateServer() {
		if (fileMigrateServer == null) {
			// Stopping with no engine is only logged; nothing is thrown.
			log.warn(new Exception("Fatal error. FileMigrateServer not running."));
		} else {    
			fileMigrateServer.stop();
			// Clearing the field lets a later start create a fresh engine.
			fileMigrateServer = null;
		}
	}
	
	@SneakyThrows
	public static void restartFileMigrateServer(Properties props) { 
		// If no engine is running, stop logs its warning and the start still goes ahead with the
		// new properties.
		stopFileMigrateServer();
		startFileMigrateServer(props);
		
	}
	
	public static FileMigrateServer getFileMigrateServerInstance() {
		return fileMigrateServer;
	}

    @SneakyThrows
    public static void main(String[] args) {
    		
        System.setProperty("process.name", Constants.PROCESS);
        // Without an explicit install directory, a fixed default under /opt/mapr built from the
        // process name is used. The absolute form is then written back so later readers get a full
        // path.
        String installDir = System.getProperty(Constants.PROCESS+".dir");
        if (null == installDir) {
            installDir = "/opt/mapr/"+Constants.PROCESS+"/"+Constants.PROCESS+"-"+"1.0.0";
        }
        File dir = new File(installDir);
        System.setProperty(Constants.PROCESS+".dir",  dir.getAbsolutePath());

        String dataDir = installDir + "/data";
        String tmpDir = dataDir + "/tmp";
        // Temp files are redirected into data/tmp. That folder is created further down, after data
        // exists, because mkdir makes one level at a time.
        System.setProperty("java.io.tmpdir", tmpDir);

        dir = new File(dataDir);
        System.setProperty(Constants.PROCESS+".datadir",  dir.getAbsolutePath());
        mkdir(dir);
        // Each pair first clears a permission for everyone, then grants it to the owner, leaving
        // the data directory owner-only. The boolean results are ignored.
        dir.setExecutable(false, false); 	// turn it all off
        dir.setExecutable(true, true);		// turn execute on for owner only
        dir.setReadable(false, false);		// turn it all off
        dir.setReadable(true, true);   		// turn read on for owner only
        dir.setWritable(false, false);		// turn it all off
        dir.setWritable(true, true);   		// turn write on for owner only

        dir = new File(installDir + "/logs");
        System.setProperty(Constants.PROCESS+".logdir",  dir.getAbsolutePath());
        mkdir(dir);

        // Only write is cleared for others here. Read and execute for group and others stay as
        // they were, so the logs directory is not made owner-only the way data is.
        dir.setExecutable(true, true); 		// turn execute on for owner only
        dir.setReadable(true, true);		// turn read on for owner only
        dir.setWritable(false, false);		// turn it all off
        dir.setWritable(true, true);   		// turn write on for owner only

        dir = new File(tmpDir);
        mkdir(dir);

        // Resources such as web.xml and WEB-INF are looked up through this loader. Its parent is
        // consulted first, so copies on the application classpath take precedence over the data
        // directory.
        ClassLoader classLoader = URLClassLoader.newInstance(new URL[]{new File(dataDir + '/').toURI().toURL()});
        Thread.currentThread().setContextClassLoader(classLoader);

        String host = System.getProperty(Constants.PROCESS+".host");
        String keystore = System.getProperty(Constants.PROCESS+".keystore", "/opt/mapr/conf/ssl_keystore");
        // HTTPS is chosen purely because the keystore file exists. Whether it can be read is
        // checked later, and an unreadable one aborts startup.
        boolean isSecure = new File(keystore).exists(); // check for file at location
        // The default is 9444. A non-numeric value throws NumberFormatException and stops startup.
        int port = Integer.parseInt(System.getProperty(Constants.PROCESS+".port", "9444"));
        log.info("default service port: "+port);
        
        String truststore = System.getProperty(Constants.PROCESS+".truststore", "/opt/mapr/conf/ssl_truststore");

        // override default jetty.port with the one set by warden.<name>.conf
        Map<String, String> envMap = System.getenv(); // higher priority than defaults
        // Only the JETTY_PORT variable matters. When set, it overrides the port property and its
        // default.
        for (String envVar: envMap.keySet()) {
            if (envVar.equals("JETTY_PORT")) { 
                port = Integer.parseInt(envMap.get(envVar));
		        log.info("found JETTY_PORT in warden configuration, overriding default and using port = "+port);
            }
        }

        HttpConfiguration httpConfig = new HttpConfiguration();
        // 32768 bytes. The HTTPS configuration copies this setting.
        httpConfig.setOutputBufferSize(32768);
        
        Server server;
        // conf/jetty.xml in the install directory wins over a jetty.xml on the classpath.
        // Try-with-resources closes the stream once the server is configured.
        try (InputStream is = new File(installDir+"/conf/jetty.xml").exists() ? new FileInputStream(installDir+"/conf/jetty.xml")
                : FileMigrateApplication.class.getClassLoader().getResourceAsStream("jetty.xml")){

            if (is == null) {
                // This connector, and any from jetty.xml, are replaced by the single connector
                // installed further down.
                server = new Server(port);
            } else {
                if (host != null) {
                    // Host and port are published as system properties before parsing, so
                    // jetty.xml can pick them up.
                    System.setProperty(Constants.PROCESS+".host", host);
                }
                System.setProperty(Constants.PROCESS+".port",  String.valueOf(port));
                XmlConfiguration configuration = new XmlConfiguration(is);
                server = (Server)configuration.configure();
                // Reads the port of the first connector jetty.xml defines, which must be a
                // ServerConnector. That port then overrides the environment and the default.
                port = ((ServerConnector)server.getConnectors()[0]).getPort(); // check for jetty.port in jetty.xml
                log.info("found jetty.port in jetty.xml, overriding warden configuration and using port= "+port);
            }
        }

        ServerConnector connector;
        if (isSecure) {
    		String password = "OBF:1ku11i9a1l1a1y7z1kxs1i6o1kqt";
            SslContextFactory sslContextFactory = new SslContextFactory();
            // The secure port is the same one the connector listens on.
            httpConfig.setSecurePort(port);
            httpConfig.setSecureScheme("https");
            File file = new File(keystore);
            if (file.canRead()) {
                sslContextFactory.setKeyStorePath(file.getAbsolutePath());
                sslContextFactory.setKeyStorePassword(password);
                sslContextFactory.setKeyManagerPassword(password);
            } else {
                // Thrown through main, so an unreadable keystore stops the process before Jetty
                // starts.
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            
            file = new File(truststore);
            // The truststore is optional; a missing or unreadable one is skipped without a
            // message.
            if (file.canRead()) {
                sslContextFactory.setTrustStorePath(file.getAbsolutePath());
                sslContextFactory.setTrustStorePassword(password);
            }
            
            // Cipher suites are excluded by pattern, here every DHE and EDH suite. SSLv3 and TLSv1
            // are refused, and so is renegotiation.
            sslContextFactory.setExcludeCipherSuites("TLS_DHE.*", "TLS_EDH.*");
            sslContextFactory.setExcludeProtocols("SSLv3", "TLSv1");
            sslContextFactory.setRenegotiationAllowed(false);
            // Copies the base settings, buffer size and secure port included.
            // SecureRequestCustomizer then marks requests arriving over TLS as secure.
            HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
            httpsConfig.addCustomizer(new SecureRequestCustomizer());
            // TLS is unwrapped first and the decrypted bytes are handed to HTTP/1.1.
            connector = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory,HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(httpsConfig));
        } else {
            httpConfig.setSecurePort(port);
            // Plain mode still sets a secure port and scheme, both pointing at this same plain
            // port.
            httpConfig.setSecureScheme("http");
            connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        }
        connector.setPort(port);
        // The idle timeout is in milliseconds and defaults to 60000. A non-numeric value stops
        // startup.
        connector.setIdleTimeout(Integer.parseInt(System.getProperty(Constants.PROCESS+".timeout", "60000")));
        // This becomes the only connector, so whatever jetty.xml or Server(port) created no longer
        // listens.
        server.setConnectors(new Connector[] {connector});

        WebAppContext context = new WebAppContext();

        String uri = server.getURI().toString();
        
        URL url = classLoader.getResource("web.xml");
        // web.xml at the root of the data directory beats WEB-INF/web.xml. If neither is found,
        // url is null and the next line throws NullPointerException, stopping startup.
        if (url == null) url = classLoader.getResource("WEB-INF/web.xml");

        context.setDescriptor(url.toExternalForm());

        // shiro.ini is looked up but not used further
        url = classLoader.getResource("shiro.ini");

        // Uses the parent of WEB-INF as the resource base; for example, "file:/x/data/WEB-INF"
        // becomes "file:/x/data/". Every occurrence of "WEB-INF" in the URL is removed. Without a
        // WEB-INF, the folder that holds web.xml is the base.
        url = classLoader.getResource("WEB-INF");
        context.setResourceBase(url == null ? new URL(new URL(context.getDescriptor()), ".").toExternalForm() : url.toExternalForm().replace("WEB-INF", ""));
        // The web app unpacks into the same folder used as java.io.tmpdir.
        context.setTempDirectory(new File(tmpDir));

        uri = uri.substring(0, uri.length()-1) + ':' + port;
        log.info("listening on " + uri);
        if (host != null) {
            int idx1 = uri.indexOf('/')+2;
            int idx2 = uri.indexOf(':', idx1);
            uri = uri.substring(0, idx1) + host + uri.substring(idx2);
        }
		server.setHandler(context);
        // Registers a JVM shutdown hook that stops Jetty, allowing up to 5000 ms for a graceful
        // stop.
        server.setStopAtShutdown(true);
        server.setStopTimeout(5000);
                
        // Each mandatory key must have a non-empty value. The first missing one logs a warning and
        // ends the check, and then the engine is not started.
        String[] mandatoryProperties = FileMigrateServer.getMandatoryProperties(); 
	    Properties props = FileMigrateServer.loadPropertiesFromDefaultLocation();	

	    // Null means no properties file was found at the default location.
	    if (props != null) {
		    // Validate that mandatory properties have been set
	    		boolean serverCanStart = true;
	    		for (String key : mandatoryProperties) {
	    			String value = props.getProperty(key);
	    			if (StringUtils.isEmpty(value)) {
	    				log.warn(new Exception("Mandatory FileMigrate property " + key + " missing in FileMigrate.properties. FileMigrate server not running."));
	    				serverCanStart = false;
	    				break;
	    			}
	    		}
	    		if (serverCanStart) 
	    			startFileMigrateServer(props);
	    } else {
	    		log.warn(new Exception("FileMigrate properties not found. FileMigrate server not running."));
	    }
        
        
        // Jetty starts whether or not the engine did, so the web service runs either way.
        server.start();       
        
        // Blocks the main thread until the server stops; the connector is closed only after that.
        server.join();
        connector.close();
    }

}
