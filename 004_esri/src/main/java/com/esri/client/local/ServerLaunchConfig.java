package com.esri.client.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class represents the configuration for the {@code LocalServer} server launch. See {@code LocalServer}.
 */

public class ServerLaunchConfig {

  /**
   * Each field stays null unless set or read from the config file.
   */
  private String serverExe;
  private String[] args;
  private String serverLocationEnv;

  /**
   * Returns the text of the server executable path.
   * 
   * @return The text of the server executable path.
   */
  public String getServerExe() {
    return serverExe;
  }

  /**
   * Sets the text of the server executable path.
   * 
   * @param serverExePath A relative or absolute path to the server executable.
   */
  public void setServerExe(String serverExePath) {
    this.serverExe = serverExePath;
  }

  /**
   * Returns the array of arguments to launch local server
   * 
   * @return The array of arguments to launch local server
   */
  public String[] getArgs() {
    return args;
  }

  /**
   * Sets the array of arguments to launch local server
   * 
   * @param args The array of arguments to launch local server
   */
  public void setArgs(String[] args) {
    this.args = args;
  }

  public void setServerLocationEnv(String serverLocationEnv) {
    this.serverLocationEnv = serverLocationEnv;
  }

  public String getServerLocationEnv() {
    return serverLocationEnv;
  }

  /**
   * Creates the new instance of the class from configuration JSON file
   * 
   * @param configFile JSON configuration file
   * @return the new instance of the class or null if file could not be read
   */
  public static ServerLaunchConfig fromJson(File configFile) {

    // Stays null when the file is missing, unreadable or not JSON, or holds an empty object. Those
    // errors are printed, not thrown.
    ServerLaunchConfig config = null;
    Map<String, Object> generalInformation = new HashMap<String,Object>();

    BufferedReader bufReader = null;

    try {
      bufReader = new BufferedReader(new FileReader(configFile));

      ObjectMapper mapper = new ObjectMapper();

      // Jackson maps JSON arrays to ArrayList and strings to String by default. The cast for
      // "args" below relies on this.
      generalInformation = (Map<String, Object>) mapper.readValue(bufReader, Map.class);
      
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (bufReader != null) {
        try {
          bufReader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (generalInformation.size() > 0) {
      config = new ServerLaunchConfig();
      // A key that is absent leaves its field null. Present keys are "serverExe", "args" and
      // "serverLocationEnvironmentVariable".
      if (generalInformation.containsKey("serverExe")) {
        // toString stores non-string values, such as a number, as their text.
        config.setServerExe(generalInformation.get("serverExe").toString());
      }
      if (generalInformation.containsKey("args")) {
        ArrayList<String> args = (ArrayList<String>)generalInformation.get("args");
        // A non-array "args" throws ClassCastException. A non-string element throws
        // ArrayStoreException.
        config.setArgs(args.toArray(new String[args.size()]));
      }
      if (generalInformation.containsKey("serverLocationEnvironmentVariable")) {
        config.setServerLocationEnv(generalInformation.get("serverLocationEnvironmentVariable").toString());
      }
    }
    return config;
  }
}
