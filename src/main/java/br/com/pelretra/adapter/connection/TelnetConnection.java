/*
 * Telnet-based Connection: connect opens a TelnetClient to the credentials' IP and port and wraps
 * its streams as writer and reader, and disconnect closes the client and marks the session down.
 * Both are synchronized on the instance, and connect does nothing when already connected.
 */
package br.com.pelretra.adapter.connection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetConnection extends Connection {
  
  public TelnetConnection(DeviceCredentials credentials) {
    super(credentials);
  }

  @Override
  public synchronized boolean connect() {
    try {
      if (isConnected) return true;
      setFoiFechadaNaturalmente(false);
      log.info("\n\n____________________________ Connect to " + credentials.getIp() + " [" + credentials.getPorta() + "] ___________________________\n");
      telnet = new TelnetClient();
      telnet.connect(credentials.getIp(), credentials.getPorta());
      // Set after connecting, so a blocking read gives up after 180000 ms; keep-alive is off and
      // TCP no-delay sends short commands at once.
      telnet.setSoTimeout(180000);
      telnet.setKeepAlive(false);
      telnet.setTcpNoDelay(true);
      writer = new OutputStreamWriter(telnet.getOutputStream(), StandardCharsets.UTF_8);
      // The reader uses the platform default charset while the writer uses UTF-8.
      reader = new InputStreamReader(telnet.getInputStream());
      // Transforma em conectada
      isConnected = true;
      return true;
    } catch (IOException e) {
        isConnected = false;
        log.error("Adapter Connection: " + e.getMessage(), e.getCause());
    }
    return false;
  }

  @Override
  public synchronized void disconnect() {
    log.info("\n\n____________________________ Disconnect from " + credentials.getIp() + " [" + credentials.getPorta() + "] ___________________________\n");
      garantirQueAConexaoFoiFechada();
    // Coloca como nao conectada
    isConnected = false;
  }

  /**
   * Errors from TelnetClient.disconnect are only logged, so disconnect still marks the session
   * down.
   */
  public void garantirQueAConexaoFoiFechada() {
    try {
      telnet.disconnect();
    } catch (Exception e) {
        log.error("Adapter Disconnect: " + e.getMessage(), e.getCause());
    }
  }
  
}
