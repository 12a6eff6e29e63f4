/*
 * Console-only counterpart of ProcessActions. The argument array holds the vCenter address, user
 * and password at indexes 0, 1 and 2, and every message is printed to standard output. The
 * connection fields are static: the static connect() fills them, and disconnect() and subclass
 * go() methods read them. As a result, every instance in the JVM shares one connection.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.utility.Connect2vCenter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ProcessActionsLinux implements Callable<Boolean>, PluginInfo {

  /**
   * Unlike ProcessActions, this uses the java.io.tmpdir system property rather than the TEMP
   * environment variable.
   */
  protected static final String KEYSTORE_FILE_PATH = new StringBuilder(
      String.valueOf(System.getProperty("java.io.tmpdir"))).append(File.separator).append("keystore")
      .append(File.separator).append("keystore.jks").toString();

  /**
   * Static, so a later connect() replaces the connection seen by every instance.
   */
  protected static VimPortType vimPort = null;
  protected static ManagedObjectReference extensionManager = null;
  protected static ServiceContent serviceContent = null;
  protected String[] args;

  protected ProcessActionsLinux(String[] args) {
    this.args = args;
  }

  protected abstract void go() throws Exception;

  protected static void connect(String[] args) throws Exception {
    String errMessage = "Failed to connect the vCenter server";

    // Needs at least three elements, or an ArrayIndexOutOfBoundsException is thrown; ConsoleMode
    // passes args on only when exactly three are given.
    String vCenterIp = args[0];
    String userName = args[1];
    String password = args[2];

    try {
      System.out
          .println(new StringBuilder("Trying to connect to the ").append(vCenterIp).toString());

      Connect2vCenter conv = new Connect2vCenter(vCenterIp, userName, password);
      FutureTask<Exception> task = new FutureTask<Exception>(conv);
      new Thread(task).start();
      System.out.println(
          new StringBuilder("Waiting for response from ").append(vCenterIp).toString());
      // Same timeout and error-return handling as ProcessActions.connect, with each failure
      // message also printed before it is thrown.
      Exception err = task.get(3, TimeUnit.MINUTES);
      if (err != null) {
        throw err;
      }
      vimPort = conv.getVimPort();
      extensionManager = conv.getExtensionManager();
      serviceContent = conv.getServiceContent();

      if (vimPort == null) {
        System.out.println(errMessage);
        throw new Exception(errMessage);
      } else {
        System.out
            .println(new StringBuilder("Successfully connected to the ").append(vCenterIp)
                .toString());
      }

    } catch (TimeoutException e) {
      System.out.println(errMessage);
      throw new Exception(errMessage);
    }
  }

  /**
   * Disconnect VC
   * 
   * @param progressPercentage
   * @throws Exception
   */
  protected void disconnect(double progressPercentage) throws Exception {
    System.out.println("Disconnecting from the vCenter server");
    try {
      vimPort.logout(serviceContent.getSessionManager());
      System.out.println("Disconnected from the vCenter server");
    } catch (Exception e) {
      throw new Exception("Failed to disconnect vCenter server!");
    }
  }

  @Override
  public Boolean call() throws Exception {
    try {
      go();
    } catch (Exception e) {
      String err = e.getMessage();
      if (StringUtils.isBlank(err)) {
        err = new StringBuilder("Failed to ").append(PROCESS_TYPE.getName()).append(" the plug-in")
            .toString();
      }
      System.out.println(err);
      e.printStackTrace();
      throw e;
    }
    return true;
  }

  protected void deleteKeyStore() {
    // Clear keystore file
    File keyStoreFile = new File(KEYSTORE_FILE_PATH);

    // Delete file if it exists in the disk
    FileUtils.deleteQuietly(keyStoreFile);
  }

}
