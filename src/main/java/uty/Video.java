/*
 * Shows a fixed-size progress window with a label, a progress bar and a read-only log area. The
 * constructor switches to the system look and feel, builds the components, cuts the packed height
 * by the static riduzione fraction and centres the window on the screen. Afterwards videolog
 * appends log lines, settalabel changes the label, and the two avanza methods move the bar, one by
 * a relative step and one to an absolute value.
 */
package uty;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.UIManager;

public class Video extends javax.swing.JFrame 
    {
    /**
     * The fraction of the packed height to remove. It is read in each constructor call, so it must
     * be set before the window is built; for example, 0.2 turns a height of 300 into 240.
     */
    public static double riduzione = 0.0;
    private RigaComando ri;
    /** Creates new form Video */
    public Video(RigaComando rc) 
        {
        ri = rc;
        try
            {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        catch(Exception t){}
        initComponents();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // getSize already holds the packed size, because initComponents ends with pack.
        Dimension size = getSize();
        size.height=(int) (size.height*(1-riduzione));
        this.setSize(size.width,size.height);
        // Centres the window: on a 1920x1080 screen, a 530x300 window gets left 695 and top 390.
        int wleft = (screen.width - size.width) / 2;
        int wtop = (screen.height - size.height) / 2;
        setLocation(wleft, wtop);
        }       
   public void videolog(String stringa)
        {
        jTextArea1.append(stringa+"\n");
        // Moving the caret to the end makes the scroll pane follow the newest line.
        jTextArea1.setCaretPosition(jTextArea1.getText().length());

        }
    public void avanza(int perc)
        {
        // Adds to the current value. JProgressBar clamps values to its range, 0 to 100 by default,
        // so repeated calls stop at the maximum.
        jProgressBar1.setValue(jProgressBar1.getValue()+perc);
        }
    public void avanza(int numerorecord,float incremento)
        {
        // Sets an absolute value computed from a count: 37 records with incremento 1.5 give 55.5,
        // which rounds to 56.
        jProgressBar1.setValue(java.lang.Math.round(numerorecord*incremento));
        }
    public void settalabel(String label)
        {
        jLabel1.setText(label);
        }
        
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();

        // The close button does nothing, so the window stays until code hides or disposes of it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new java.awt.Font("", 0, 11)); // NOI18N
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        // The area is disabled to block editing, and black disabled text keeps it readable instead
        // of greyed out.
        jTextArea1.setDisabledTextColor(new java.awt.Color(0, 0, 0));
        jTextArea1.setEnabled(false);
        jScrollPane1.setViewportView(jTextArea1);

        jScrollPane1.setBorder(null);

        jLabel1.setText("Avanzamento");

        jProgressBar1.setBorderPainted(true);
        jProgressBar1.setStringPainted(true);

        // The layout comes from the org.jdesktop.layout library, and the numbers set preferred
        // widths and heights in pixels.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 207, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jProgressBar1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
                    .add(jProgressBar1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 221, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        setUndecorated(false);
        // The window is not resizable, so the size set in the constructor holds.
        setResizable(false);
        setTitle("Collegamento sito INPS");
        getContentPane().setBackground(java.awt.Color.lightGray);
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JLabel jLabel1;
    public javax.swing.JProgressBar jProgressBar1;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables
    
}
