/*
 * Listens on one port, numbering each accepted connection and handing it to a new FileThread with
 * a fixed password, until the loop's flag is set. close() stops it from another thread by closing
 * the server socket, which makes the blocked accept throw.
 */
package syvimex.mstertestserver;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class ServerThread extends Thread
{
  private JButton jButtonStart;
  private JButton jButtonStop;
  private JTextArea jTextArea1;
  private ServerSocket serverSocket;
  private int port;
  
  private boolean close = false;

  public ServerThread(
  JButton jButtonStart, JButton jButtonStop, JTextArea jTextArea1, int port)
  {
    this.jButtonStart = jButtonStart;
    this.jButtonStop = jButtonStop;
    this.jTextArea1 = jTextArea1;
    this.port = port;
  }

  public void run()
  {
    try
    {
      int numberOfConnection = 1;
      // If binding fails, the outer catch logs the error and the buttons keep their state.
      serverSocket = new ServerSocket(port);
      jButtonStart.setEnabled(false);
      jButtonStop.setEnabled(true);
      SwingUtilities.invokeLater(() -> jTextArea1.append("Сервер запущен\n"));
      SwingUtilities.invokeLater(() -> jTextArea1.append("MTP(Master Test Protocol)-порт: " + port + "\n"));
      
      while(!close)
      {
        try
        {
          Socket incoming = serverSocket.accept();
          // A copy is taken because the lambda needs an unchanging value while the counter keeps
          // advancing.
          int number = numberOfConnection;
          SwingUtilities.invokeLater(() -> jTextArea1.append(
                             "[" + number + "]" + " Подключение. Проверка пароля\n"));
          
          Thread t = new FileThread(incoming, numberOfConnection, "<PASSWORD>", jTextArea1);
          t.start();
          
          numberOfConnection++;
        }
        catch(Exception e)
        {
          // Any accept failure, including the one caused by close(), ends the loop.
          close = true;
        }
      }
    }
    catch (Exception e)
    {
      SwingUtilities.invokeLater(() -> jTextArea1.append("Ошибка при запуске\n"));
    } 
  }
  
  public void close()
  {
    try
    {
      serverSocket.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    SwingUtilities.invokeLater(() -> jTextArea1.append("Сервер остановлен\n"));
  }
}
