/*
 * Starts FileMigrateApplication with no stored properties file, once in-process and once as a
 * child JVM, and checks where it takes its HTTP port and its web.xml from. The first test writes a
 * conf/jetty.xml naming one port while filemigrate.port names another. It then waits on the
 * jetty.xml port and checks that no engine instance exists. The second copies the compiled classes
 * without WEB-INF into a separate folder, puts web.xml under data/, and runs the application with
 * that copy on the class path.
 */
package com.galvitor.filemigrate;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Start-up without stored properties (TestSupport empties the stand-in's folder): on the port that conf/jetty.xml names, and with web.xml in the data folder. */
class StartupTest {
  @Test
  void withoutStoredPropertiesItServesOnTheJettyXmlPortAndLeavesTheEngineDown() throws Exception {
    // A fresh install folder under target keeps each run's conf separate.
    File install = Files.createTempDirectory(new File("target").toPath(), "start").toFile();
    int port = TestSupport.freePort();
    new File(install, "conf").mkdir();
    // The file adds a single ServerConnector on the chosen port to the Server.
    Files.write(new File(install, "conf/jetty.xml").toPath(), ("<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
        + "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
        + "<New class=\"org.eclipse.jetty.server.ServerConnector\"><Arg><Ref refid=\"Server\"/></Arg>"
        + "<Set name=\"port\">" + port + "</Set></New></Arg></Call></Configure>\n").getBytes());
    System.setProperty("filemigrate.dir", install.getPath());
    // filemigrate.port names a different free port. Because startService waits on the jetty.xml
    // port, the test passes only if jetty.xml decides the port.
    System.setProperty("filemigrate.port", Integer.toString(TestSupport.freePort()));
    TestSupport.startService(port);
    // Without stored properties, no engine instance is made.
    assertNull(FileMigrateApplication.getFileMigrateServerInstance());
  }

  @Test
  void aWebXmlInTheDataFolderServesWhenNoWebInfIsOnTheClassPath() throws Exception {
    File install = Files.createTempDirectory(new File("target").toPath(), "start").toFile(), classes = new File(install, "classes");
    Path built = Paths.get("target/classes");
    try (Stream<Path> files = Files.walk(built)) {
      // Files.walk lists each folder before its contents, so every directory is copied before its
      // files, starting with classes itself. Any path containing WEB-INF is skipped.
      for (Path f : (Iterable<Path>) files.filter(f -> !f.toString().contains("WEB-INF"))::iterator) Files.copy(f, classes.toPath().resolve(built.relativize(f).toString()));
    }
    new File(install, "data").mkdir();
    Files.copy(Paths.get("src/main/resources/WEB-INF/web.xml"), new File(install, "data/web.xml").toPath());
    int port = TestSupport.freePort();
    // The built classes folder is swapped for the copy on the class path, so web.xml can come only
    // from data/.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path").replace(built.toAbsolutePath().toString(), classes.getAbsolutePath()),
        "-Dfilemigrate.dir=" + install, "-Dfilemigrate.port=" + port, "-Dmaprfs.root=" + TestSupport.ROOT, FileMigrateApplication.class.getName())
        .redirectErrorStream(true).redirectOutput(new File(install, "out.log")).start();
    try {
      // Stops waiting early if the child has exited. The assertion that follows then fails at once
      // instead of after the timeout.
      TestSupport.await("start", 60, () -> !p.isAlive() || TestSupport.answers(port));
      assertTrue(TestSupport.answers(port));
    } finally {
      p.destroy();
    }
  }
}
