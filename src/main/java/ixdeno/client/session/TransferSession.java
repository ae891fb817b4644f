/*
 * Common base for send and receive sessions: the transfer uuid and a status, where 2 marks
 * completion for cleanup.
 */
package ixdeno.client.session;

public abstract class TransferSession {

  public String uuidStr = "";

  short transferStatus = 0; // incomplete

  protected void createTransferProgressBar(String statusBarTitle, String statusBarTxt, String uuidStr, String txtColor) {
    this.uuidStr = uuidStr;
  }


  void updateStatus(int percentCompleted) {}
  void cleanup() {}
  public void status(String status) {}
}
