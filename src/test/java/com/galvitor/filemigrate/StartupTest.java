package com.galvitor.filemigrate;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Start-up without stored properties (TestSupport empties the stand-in's folder), on the port that conf/jetty.xml names. */
class StartupTest {
  @Test
  void withoutStoredPropertiesItServesOnTheJettyXmlPortAndLeavesTheEngineDown() throws Exception {
    File install = Files.createTempDirectory(new File("target").toPath(), "start").toFile();
    int port = TestSupport.freePort();
    new File(install, "conf").mkdir();
    Files.write(new File(install, "conf/jetty.xml").toPath(), ("<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
        + "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
        + "<New class=\"org.eclipse.jetty.server.ServerConnector\"><Arg><Ref refid=\"Server\"/></Arg>"
        + "<Set name=\"port\">" + port + "</Set></New></Arg></Call></Configure>\n").getBytes());
    System.setProperty("filemigrate.dir", install.getPath());
    System.setProperty("filemigrate.port", Integer.toString(TestSupport.freePort()));
    TestSupport.startService(port);
    assertNull(FileMigrateApplication.getFileMigrateServerInstance());
  }
}
