/*
 * STAND-IN for the cluster filesystem client (scheme "maprfs"), which can't be had here. It keeps
 * the whole cluster namespace in one local folder: the system property "maprfs.root", else the
 * configuration key "fs.maprfs.root", else "./maprfs". Extended attributes are the local files'
 * user-defined attributes, and a file id (fid) is the local inode number.
 */
package com.galvitor.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.XAttrSetFlag;

/**
 * Keeps all data and extended attributes on local disk under one root folder, where the real
 * client keeps them in the cluster. pathToFile ties every path to that root, and getFileStatus
 * re-qualifies returned paths with the maprfs scheme. getMountPathFid walks the whole local tree
 * to find an inode, so each lookup costs a full scan.
 */
public class MapRFileSystem extends RawLocalFileSystem {
  private static final URI NAME = URI.create("maprfs:///");
  private static final String USER = "user.";
  private File root;

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    root = new File(System.getProperty("maprfs.root", conf.get("fs.maprfs.root", "maprfs"))).getAbsoluteFile();
    root.mkdirs();
    super.initialize(uri, conf);
  }

  @Override
  public URI getUri() {
    return NAME;
  }

  @Override
  public String getScheme() {
    return NAME.getScheme();
  }

  @Override
  protected Path getInitialWorkingDirectory() {
    return makeQualified(new Path("/"));
  }

  @Override
  public File pathToFile(Path path) {
    checkPath(path);
    if (!path.isAbsolute()) {
      path = new Path(getWorkingDirectory(), path);
    }
    return new File(root, path.toUri().getPath());
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    FileStatus status = super.getFileStatus(f);
    status.setPath(makeQualified(f));
    return status;
  }

  private UserDefinedFileAttributeView view(Path path) throws IOException {
    File file = pathToFile(path);
    if (!file.exists()) {
      throw new FileNotFoundException(path.toString());
    }
    return Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
  }

  private static String local(String name) {
    return name.startsWith(USER) ? name.substring(USER.length()) : name;
  }

  private static byte[] read(UserDefinedFileAttributeView view, String localName) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(view.size(localName));
    view.read(localName, buf);
    return buf.array();
  }

  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    UserDefinedFileAttributeView view = view(path);
    if (!view.list().contains(local(name))) {
      throw new IOException("No such attribute " + name + " on " + path);
    }
    return read(view, local(name));
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    UserDefinedFileAttributeView view = view(path);
    Map<String, byte[]> values = new HashMap<>();
    for (String name : view.list()) {
      values.put(USER + name, read(view, name));
    }
    return values;
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
    view(path).write(local(name), ByteBuffer.wrap(value));
  }

  /**
   * @return the cluster path of the file whose inode number is fid, or null when there is none
   */
  public String getMountPathFid(String fid) throws IOException {
    long ino = Long.parseLong(fid.trim());
    try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
      return files.filter(p -> {
        try {
          return ((Number) Files.getAttribute(p, "unix:ino")).longValue() == ino;
        } catch (IOException e) {
          return false;
        }
      }).findFirst().map(p -> "/" + root.toPath().relativize(p).toString()).orElse(null);
    }
  }
}
