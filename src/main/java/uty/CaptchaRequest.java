/*
 * A modal captcha dialog. The caller loads the image with loadimage and shows the dialog; once
 * setVisible(true) returns, it reads getStatus and, for status 1, getCaptcha. The three buttons
 * and the window's close button all end in chiudi, which stores the status before hiding the
 * dialog. The same dialog can be loaded and shown again: loadimage clears the text field and
 * resizes for the new image. Status and captcha keep their last values until a choice or a setter
 * changes them.
 */
package uty;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Modal dialog that shows the captcha image and asks for its text. Status 1: confirmed, the typed
 * text is in getCaptcha; 2: a new captcha is asked for; 3: cancelled, also by closing the window.
 * Each choice hides the dialog, so setVisible(true) returns.
 */
public class CaptchaRequest extends javax.swing.JDialog
    {
    /**
     * 0 means no choice yet. Only chiudi and setStatus change it, so after a first use it holds
     * the last choice.
     */
    private int status = 0;
    /**
     * Changed only by Conferma or setCaptcha; Nuovo captcha and Annulla leave the earlier text
     * here.
     */
    private String captcha = "";
    /** Creates new form CaptchaRequest */
    public CaptchaRequest(java.awt.Frame parent, boolean modal)
        {
        // Only with modal true does setVisible(true) block the caller until chiudi hides the
        // dialog.
        super(parent, modal);
        initComponents();
        }
    public void loadimage(InputStream immagine) throws IOException
        {
        // ImageIO.read does not close the stream it reads, so it is closed on the next line.
        jLabel1.setIcon(new ImageIcon(ImageIO.read(immagine)));
        immagine.close();
        // Clears the previous attempt's text so a new image starts with an empty answer.
        jTextField1.setText("");
        // pack fits the dialog to the new image's size, and setLocationRelativeTo(null) centres it
        // on the screen.
        pack();
        setLocationRelativeTo(null);
        }
    public int getStatus()
        {
        return status;
        }
    public void setStatus(int stato)
        {
        status = stato;
        }
    public String getCaptcha()
        {
        return captcha;
        }
    public void setCaptcha(String testo)
        {
        captcha = testo;
        }
    /**
     * The status is set before hiding, because hiding is what lets the caller's modal setVisible
     * call return and read it.
     */
    private void chiudi(int stato)
        {
        status = stato;
        setVisible(false);
        }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();

        // The window's close button does not hide the dialog by itself; the listener below routes
        // it to chiudi(3), so closing counts as cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                chiudi(3);
            }
        });

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText("Testo dell'immagine");

        jButton1.setText("Conferma");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The typed text is copied before hiding, so getCaptcha already holds it when the
                // caller resumes.
                captcha = jTextField1.getText();
                chiudi(1);
            }
        });
        jButton2.setText("Nuovo captcha");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Asks for another image without touching the stored captcha text.
                chiudi(2);
            }
        });
        jButton3.setText("Annulla");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chiudi(3);
            }
        });

        // In the swing-layout GroupLayout, the image label prefers 330 pixels wide and 60 high and
        // may grow. The text field prefers 180 wide, and the buttons sit in one row under it.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jTextField1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(jButton1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButton2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButton3)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jTextField1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jButton1)
                    .add(jButton2)
                    .add(jButton3))
                .addContainerGap())
        );

        setTitle("Codice captcha INPS");
        // Enter in the text field presses Conferma.
        getRootPane().setDefaultButton(jButton1);
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton jButton1;
    public javax.swing.JButton jButton2;
    public javax.swing.JButton jButton3;
    /**
     * A null icon means loadimage has not run yet; AutenticazioneTest waits on it before
     * answering.
     */
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JTextField jTextField1;
    // End of variables declaration//GEN-END:variables

    }
