/*
 * Runs one client session on its own thread and, after the password check, either streams one file
 * from the exams directory as raw bytes or sends that directory's entries one per line; any other
 * command only logs the disconnect. Text replies and file bytes share the same socket output.
 */
package syvimex.mstertestserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Serves one client: one password line, then one command ("file transwer" or "get file list");
 * the socket is closed once it is handled, also after an error. Every step is appended to the
 * shared text area, tagged with the connection number.
 */
class FileThread extends Thread
{
  private Socket socket;
  private int counter;   //Счётчик подключений
  private String line;
  private BufferedInputStream inFile;
  private String password = null;
  private JTextArea jTextArea1;

  public FileThread(Socket s, int i, String password, JTextArea jTextArea1)
  {
    super();
    socket = s;
    counter = i;
    this.password = password;
    this.jTextArea1 = jTextArea1;
  }

  public void run()
  {
    try
    {
      // Both writers wrap the same socket output; the writer flushes on each println, so every
      // text reply reaches the client before any file byte buffered in outBinari.
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedOutputStream outBinari = new BufferedOutputStream(socket.getOutputStream());
      
      // Просим ввести пароль
      out.println("(" + counter + ") Helloy! Enter your password.");
      
      line = in.readLine();
      // A client that disconnects before sending a line makes readLine return null, which never
      // equals the password, so it is refused.
      if(!password.equals(line))
      {
        out.println("Access dinaid. God Bye.");
        SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Пороль не верный\n"));
      }
      else
      {
        SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Пользователь подключен\n"));
        // Просим ввести команду
        out.println("Enter comand.");
        
        line = in.readLine();

        if("file transwer".equals(line))
        { 
          out.println("Enter file name.");
          
          line = in.readLine();

          boolean error = false;
          File file = null;

          try
          {
            file = new File("exams/" + line);
            // Файл должен лежать внутри каталога exams
            String examsDir = new File("exams").getCanonicalPath() + File.separator;
            // Rejects names that resolve outside exams: "../a.txt" canonicalises to a sibling of
            // exams and fails the prefix test, and the trailing separator keeps a directory such
            // as "exams2" from matching as a prefix.
            if(!file.getCanonicalPath().startsWith(examsDir))
            {
              throw new FileNotFoundException(line);
            }
            inFile = new BufferedInputStream(new FileInputStream(file));
          }
          catch(Exception e)
          {
            // Any failure, including the prefix rejection, lands here; the client gets the error
            // text and the session ends without any file bytes.
            error = true;
            e.printStackTrace();
            out.println("Can not open file: " + line);
            SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Невозможно открыть файл: " + line + "\n"));
          }
          if(!error)
          {
            out.println("File open.");
            
            //Начало передачи файла
            SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Началось скачивание файла: " + line + "\n"));
            
            int c;
            // Bytes are copied one at a time, with the buffered streams on both sides sparing a
            // system call per byte. No length is sent, so the client can only detect the end when
            // the socket closes.
            while ((c = inFile.read()) != -1)
            {
              outBinari.write(c);
            }
            outBinari.flush();
            // Closing the socket's output stream closes the socket, which is the client's
            // end-of-file signal.
            outBinari.close();
            inFile.close();
            
            //Конец передачи файла
            SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Завершилось скачивание файла: " + line + "\n"));
          }
        }
        else if("get file list".equals(line))
        {
          // Имена файлов каталога exams, по одному в строке
          String[] names = new File("exams").list();
          // list() returns null when exams is missing or not a directory; then nothing is sent.
          if(names != null)
          {
            for(String name : names)
            {
              out.println(name);
            }
          }
        }
           
        SwingUtilities.invokeLater(() -> jTextArea1.append("[" + counter + "] " + "Пользователь отключился\n"));
      }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    } 
    finally
    {
      // Закрываем файл и соединение и после ошибки
      try
      {
        // inFile is set only when a file was opened; closing it here also covers a transfer that
        // threw midway.
        if(inFile != null)
        {
          inFile.close();
        }
        socket.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  } /* public void run() */
}
