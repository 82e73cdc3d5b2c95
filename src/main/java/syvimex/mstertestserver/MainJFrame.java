/*
 * Builds the server window, with a port spinner at the top, a read-only log in the middle and
 * Start/Stop buttons at the bottom, and starts a server thread as soon as the frame is
 * constructed. Each start creates a new ServerThread on the current port field, which the
 * spinner's change listener keeps within 0 to 65535; that thread enables Stop once it has bound,
 * and Stop closes its server socket and re-enables Start.
 */
package syvimex.mstertestserver;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class MainJFrame extends javax.swing.JFrame
{
  private ServerThread serverThread;
  /**
   * Last port accepted by the spinner listener; read by start().
   */
  int port;
  // Variables declaration
  private javax.swing.JButton jButtonStart;
  private javax.swing.JButton jButtonStop;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JSpinner jSpinner1;
  private javax.swing.JTextArea jTextArea1;
  // End of variables declaration                  
  
  /** Creates new form MainJFrame */
  public MainJFrame() {
    initComponents();
    setSize(600, 400);
    
    // Setting the value fires the change listener, so port becomes 8180 before start() below uses
    // it.
    jSpinner1.setValue(8180);
    // The spinner is added here, after initComponents put the label in the same left-aligned
    // panel, so it shows to the right of the label.
    jPanel2.add(jSpinner1);
    
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // Centers the frame: a 1920x1080 screen and the 600x400 size give (660, 340); max keeps the
    // corner on screen when the frame is larger than the screen.
    int x = Math.max(0, (screenSize.width - frameSize.width) / 2);
    int y = Math.max(0, (screenSize.height - frameSize.height) / 2);
    this.setLocation(new Point(x, y));
    
    
    jTextArea1.setText(jTextArea1.getText() + "Master Test Server, версия 1.0\n");
    jTextArea1.setText(jTextArea1.getText() + "Автор: Ivan Petrov\n");
    jTextArea1.setText(jTextArea1.getText() + "\n");
    
    start();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents() {

    jSpinner1 = new javax.swing.JSpinner();
    jPanel1 = new javax.swing.JPanel();
    jButtonStart = new javax.swing.JButton();
    jButtonStop = new javax.swing.JButton();
    jScrollPane1 = new javax.swing.JScrollPane();
    jTextArea1 = new javax.swing.JTextArea();
    jPanel2 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();

    jSpinner1.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt) {
        jSpinner1StateChanged(evt);
      }
    });

    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("Сервер тестов");

    jButtonStart.setText("Старт");
    jButtonStart.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonStartActionPerformed(evt);
      }
    });
    jPanel1.add(jButtonStart);

    jButtonStop.setText("Стоп");
    // Stop stays disabled until a ServerThread has bound its socket.
    jButtonStop.setEnabled(false);
    jButtonStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonStopActionPerformed(evt);
      }
    });
    jPanel1.add(jButtonStop);

    getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

    jTextArea1.setEditable(false);
    jScrollPane1.setViewportView(jTextArea1);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    jLabel1.setText("Порт");
    jPanel2.add(jLabel1);

    getContentPane().add(jPanel2, java.awt.BorderLayout.NORTH);

    pack();
  }// </editor-fold>                        

  private void jButtonStopActionPerformed(java.awt.event.ActionEvent evt)
  {                                            
    // Only the listening socket is closed; sessions already accepted carry on in their own
    // FileThreads.
    serverThread.close();
    jButtonStart.setEnabled(true);
    jButtonStop.setEnabled(false);
  }                                           

  private void jSpinner1StateChanged(javax.swing.event.ChangeEvent evt)
  {                                       
    port = Integer.parseInt(jSpinner1.getValue().toString());
    // Negative values are mirrored and large ones capped: -80 becomes 80, 70000 becomes 65535;
    // writing the corrected value back fires this listener once more, which then leaves it
    // unchanged.
    if(port < 0) port = - port;
    if(port > 65535) port = 65535;
    jSpinner1.setValue(port);
  }                                      

  private void jButtonStartActionPerformed(java.awt.event.ActionEvent evt)
  {                                             
    start();
  }                                            

  /**
   * Each call replaces serverThread, so Stop can only close the most recently started server.
   */
  private void start()
  {
    serverThread = new ServerThread(
    jButtonStart,
    jButtonStop,
    jTextArea1,
    port);
    serverThread.start();
  }
  
  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    java.awt.EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        new MainJFrame().setVisible(true);
      }
    });
  }
}
