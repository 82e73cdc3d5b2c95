/*
 * JUnit tests that build the server window, wait until its log reports listening on 8180, then
 * drive it through its buttons and port spinner and through a client socket on 127.0.0.1. The
 * frame and socket fields carry state from setUp into each test and on to tearDown. Protocol
 * helpers build on each other: requestFile calls login, which calls connect, send and readLine.
 * tearDown stops the server, disposes the window and deletes the x file and the exams tree the
 * tests create.
 */
package syvimex.mstertestserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Opens the window as main() does and talks to its server over a socket on 127.0.0.1. Runs in
 * target/ (see pom.xml), where exams/ is made and removed.
 */
public class MainJFrameTest
{
  private MainJFrame frame;
  /**
   * The single client connection: connect closes the previous one first, so at most one is open
   * and tearDown closes the last.
   */
  private Socket socket;

  @Before
  public void setUp() throws Exception
  {
    frame = new MainJFrame();
    // No click is needed; the server starts as the window is built, and waitForLog polls for up to
    // about 10 seconds.
    waitForLog("MTP(Master Test Protocol)-порт: 8180\n");
  }

  @After
  public void tearDown() throws Exception
  {
    if(socket != null) socket.close();
    // A running server is stopped before disposal, since every test's setUp waits for the 8180 log
    // line again.
    if(button("Стоп").isEnabled()) button("Стоп").doClick();
    frame.dispose();
    // Removes the file the transfer test writes beside exams/ to check that ../x is refused.
    new File("x").delete();
    if(new File("exams").exists())
    {
      try(Stream<Path> paths = Files.walk(Paths.get("exams")))
      {
        // Reverse order puts children before parents, e.g. exams/sub/data.bin, exams/sub, exams,
        // so each directory is empty when it is deleted.
        paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
  }

  @Test
  public void startListensOn8180WithoutClick() throws Exception
  {
    assertTrue(log().contains("Сервер запущен\n"));
    assertFalse(button("Старт").isEnabled());
    assertTrue(button("Стоп").isEnabled());
    connect(8180);
    assertEquals("(1) Helloy! Enter your password.", readLine());
  }

  @Test
  public void portSpinnerKeepsPortInRange()
  {
    JSpinner spinner = find(JSpinner.class, null);
    spinner.setValue(-80);
    // The spinner clamps to its range: -80 becomes 80, and 70000 becomes 65535.
    assertEquals(80, spinner.getValue());
    spinner.setValue(70000);
    assertEquals(65535, spinner.getValue());
  }

  @Test
  public void stopClosesThePortAndStartListensOnTheSpinnersPort() throws Exception
  {
    button("Стоп").doClick();
    waitForLog("Сервер остановлен\n");
    assertTrue(button("Старт").isEnabled());
    assertFalse(button("Стоп").isEnabled());
    try
    {
      connect(8180);
      // Reached only if the connection succeeded; a ConnectException is the expected path.
      fail("8180 still listens after Stop");
    }
    catch(ConnectException e)
    {
    }

    int port;
    // Port 0 lets the OS pick a free port, released at once so the server can bind it.
    try(ServerSocket probe = new ServerSocket(0))
    {
      port = probe.getLocalPort();
    }
    find(JSpinner.class, null).setValue(port);
    button("Старт").doClick();
    waitForLog("MTP(Master Test Protocol)-порт: " + port + "\n");
    connect(port);
    assertEquals("(1) Helloy! Enter your password.", readLine());

    // Start on a port that another program holds
    button("Стоп").doClick();
    // The port stays held while Start is clicked, so the bind fails, the error is logged and Start
    // is enabled again.
    try(ServerSocket taken = new ServerSocket(0))
    {
      find(JSpinner.class, null).setValue(taken.getLocalPort());
      button("Старт").doClick();
      waitForLog("Ошибка при запуске\n");
    }
    assertTrue(button("Старт").isEnabled());
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception
  {
    connect(8180);
    readLine();
    send("wrong");
    assertEquals("Access dinaid. God Bye.", readLine());
    // After the refusal the server closes the connection, so readLine sees end of stream.
    assertNull(readLine());
    waitForLog("[1] Пороль не верный\n");
  }

  @Test
  public void fileTransferSendsTheBytesAndRefusesOtherNames() throws Exception
  {
    byte[] data = new byte[256];
    // Bytes 0 to 255 cover every value, including 10 ('\n') and those above 127, so any change in
    // transit fails the comparison.
    for(int i = 0; i < data.length; i++) data[i] = (byte) i;
    new File("exams/sub").mkdirs();
    Files.write(Paths.get("exams/sub/data.bin"), data);
    assertEquals("File open.", requestFile("sub/data.bin"));
    // readAllBytes returns only when the server closes the socket, so a transfer ends the session.
    assertArrayEquals(data, socket.getInputStream().readAllBytes());

    Files.write(Paths.get("x"), data);
    assertEquals("Can not open file: missing.bin", requestFile("missing.bin"));
    assertNull(readLine());
    // x exists in the working directory, yet a name leading out of exams/ is refused.
    assertEquals("Can not open file: ../x", requestFile("../x"));

    // An unknown command ends the session too
    login();
    send("file list");
    assertNull(readLine());
  }

  @Test
  public void fileListNamesTheExamFilesAndEnds() throws Exception
  {
    // No exams/ folder: an empty list
    login();
    send("get file list");
    assertNull(readLine());

    new File("exams").mkdir();
    Files.write(Paths.get("exams/a.txt"), new byte[0]);
    Files.write(Paths.get("exams/b.txt"), new byte[0]);
    login();
    send("get file list");
    // Compared as sets because the listing order is not fixed.
    assertEquals(Set.of("a.txt", "b.txt"), Set.of(readLine(), readLine()));
    assertNull(readLine());
  }

  /** Logs in on 8180, asks for a file and returns the answer line. */
  private String requestFile(String name) throws IOException
  {
    login();
    send("file transwer");
    assertEquals("Enter file name.", readLine());
    send(name);
    return readLine();
  }

  private void login() throws IOException
  {
    connect(8180);
    readLine();
    send("<PASSWORD>");
    assertEquals("Enter comand.", readLine());
  }

  private void connect(int port) throws IOException
  {
    if(socket != null) socket.close();
    socket = new Socket("127.0.0.1", port);
    // With a 10 second timeout, a silent server makes a read throw instead of hanging the test.
    socket.setSoTimeout(10000);
  }

  private void send(String line) throws IOException
  {
    socket.getOutputStream().write((line + "\n").getBytes());
  }

  /** Reads one line byte by byte, so that file bytes after it stay in the stream; null at its end. */
  private String readLine() throws IOException
  {
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while((c = in.read()) != '\n')
    {
      // At end of stream a partial line is still returned, e.g. "abc" then close gives "abc"; null
      // only when nothing was read.
      if(c == -1) return line.size() == 0 ? null : line.toString();
      line.write(c);
    }
    return line.toString();
  }

  private String log()
  {
    return find(JTextArea.class, null).getText();
  }

  private void waitForLog(String text) throws InterruptedException
  {
    for(int i = 0; i < 100 && !log().contains(text); i++) Thread.sleep(100);
    // The log text is the failure message, so a timeout shows what the window did log.
    assertTrue(log(), log().contains(text));
  }

  private JButton button(String text)
  {
    return find(JButton.class, text);
  }

  /** The first component of the type (and, for a button, the text) in the window. */
  private <T extends Component> T find(Class<T> type, String text)
  {
    // Breadth-first walk from the content pane: children are appended to the list, and the loop
    // rereads its size each pass.
    List<Component> all = new ArrayList<>(List.of(frame.getContentPane()));
    for(int i = 0; i < all.size(); i++)
    {
      Component c = all.get(i);
      if(type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
      {
        return type.cast(c);
      }
      if(c instanceof Container) all.addAll(List.of(((Container) c).getComponents()));
    }
    // The test fails with the type and text that were looked for.
    throw new AssertionError("no " + type.getSimpleName() + " " + text);
  }
}
