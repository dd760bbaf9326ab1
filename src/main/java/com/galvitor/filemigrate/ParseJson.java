package com.galvitor.filemigrate;

import com.galvitor.fs.MapRFileSystem;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.json.JSONObject;

/**
 * Tails a JSON-lines log on the MapR filesystem and prints the fid and mount path of each record.
 * It polls forever, waiting 10 seconds at end of file.
 */
public class ParseJson {


  public static void main(String[] args) throws Exception{

    String logFile = args[0];

    Configuration conf = new Configuration();

    FileSystem tfs = FileSystem.get(conf);
    // The default filesystem in the configuration must be MapR, or this cast throws
    // ClassCastException.
    MapRFileSystem fs = (MapRFileSystem) tfs;
    System.out.println("reading from log file " + logFile);
    Path path = new Path(logFile);
    FSDataInputStream stream = fs.open(path);
    BufferedReader  in = new BufferedReader(new InputStreamReader(stream));
    boolean done = false;
    long lastPos = 0;
    // A record ends at its newline. Text read before the newline is written stays here, and the
    // rest is added on a later pass, after the reopen below.
    StringBuilder record = new StringBuilder();
    while (!done) {
      int c;
      while ((c = in.read()) >= 0 && c != '\n') record.append((char) c);
      String line = c < 0 ? null : record.toString();
      if (line != null) {
        record.setLength(0);
        // Records the position before parsing; the reopen below takes it again at the end of
        // the data.
        lastPos = stream.getPos();
        System.out.println("last pos: " + lastPos);
        JSONObject json = new JSONObject(line);
        System.out.println("raw line: " + line);
        System.out.println("JSON: json" + json);
        String fid = null;
        if (json.has("srcFid") ) {
          fid = json.getString("srcFid");
        }

        // srcFid takes precedence; childFid is used only when srcFid is absent.
        if ((fid == null) && ( json.has("childFid"))) {
          fid = json.getString("childFid");
        }

        if ( fid != null) {
          System.out.println("fid is " + fid);
          System.out.println("path for fid is " + fs.getMountPathFid(fid));
        }
      } else {
        System.out.println("No data, try sleeping for 10 seconds");
        // reopen the log and resume from the last read position, past any partial record
        lastPos = stream.getPos();
        stream.close();
        stream = fs.open(path);
        stream.seek(lastPos);
        in = new BufferedReader(new InputStreamReader(stream));
        Thread.sleep(10000);
      }
    }
    in.close();
  }
}
