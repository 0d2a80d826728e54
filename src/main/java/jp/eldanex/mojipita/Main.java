/*
 * Main loads a word dictionary and opens a kana keyboard panel for searching it, either as a
 * standalone window or as an applet. In a window the dictionary comes from a class resource or a
 * working-directory file; as an applet it comes from a jar beside the page. Every caret change in
 * the search field starts a fresh background thread. That thread turns the typed word into a
 * regular expression, matches it against the first token of each dictionary row, and lists the
 * hits with counts per word length. The volatile searchThread field marks the one current search,
 * and older threads return when they see they are no longer current.
 */
package jp.eldanex.mojipita;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * もじピタ支援ツールです。
 */
public class Main extends JApplet{
	/**
	 * キーボードの文字配置です。
	 */
	final static String[] chs = {
		"あいうえお","かきくけこ","さしすせそ","たちつてと",
		"なにぬねの","はひふへほ","まみむめも","や　ゆ　よ",
		"らりるれろ","わをんーヴ","がぎぐげご","ざじずぜぞ",
		"だぢづでど","ばびぶべぼ","ぱぴぷぺぽ","？　←　Ｃ"};
	/**
	 * 小書き文字を通常の文字に置き換える表です。
	 */
	final static String[] rps = {"ぁぃぅぇぉゃゅょっ","あいうえおやゆよつ"};
	/**
	 * 辞書の各行をトークンの配列として保持します。
	 * dic[n][0] == 検索対象の文字列です。
	 */
	Vector dic = new Vector();
	/**
	 * Any exception thrown while loading or building the window is only printed.
	 */
	public static void main(String[] args){
		try{
			new Main().exec(args);
		} catch (Exception ex){
		    ex.printStackTrace();
		}
	}

	void exec(String args[]) throws Exception{

		try{
			// The resource is looked up relative to this class's package, and the plain file is
			// the fallback. A missing file raises an IOException that is caught below, so the
			// window still opens with whatever dictionary was read.
			InputStream  srcStream = Main.class.getResourceAsStream("dic.txt");
			if(srcStream==null){
				File file = new File("dic.txt");
				srcStream = new FileInputStream(file);
			}
			loadDic(srcStream);
			srcStream.close();
		}catch (IOException ex){
		    ex.printStackTrace();
		}
		JFrame frame = new JFrame("もじピタ支援ツール");
		// Closing the window ends the whole JVM.
		frame.addWindowListener(new WindowAdapter(){
		    public void windowClosing(WindowEvent evt){
		        System.exit(0);
		    }
		});
		// The panel's controls are created in its addNotify, that is, when it is added to the
		// content pane, not in its constructor.
		mainPanel = new MojipitaPanel(this);
		frame.setBackground(Color.LIGHT_GRAY);
		frame.getContentPane().add(mainPanel);
		frame.setSize(480,380);
		frame.show();
	}
	MojipitaPanel mainPanel;
	public void init(){
		try{
			URL url;
			// dic.jar is resolved relative to the page that hosts the applet. Only its first entry
			// is examined, and it is read only if it is named dic.txt.
			url = new URL(getDocumentBase(), "dic.jar");
			JarInputStream jin;
			jin = new JarInputStream(url.openStream());
			JarEntry entry;
			entry = jin.getNextJarEntry();
			if(entry.getName().equals("dic.txt")){
				loadDic(jin);
			}
			jin.closeEntry();
			jin.close();
		}catch (IOException ex){
		    ex.printStackTrace();
		}
		mainPanel = new MojipitaPanel(this);
		getContentPane().add(mainPanel);
	}
	/**
	 * 辞書を読み込みます。
	 *
	 * @param srcStream 読み込み元のInputStream です
	 * @throws IOException 読み込みに失敗した場合
	 */
	void loadDic(InputStream srcStream) throws IOException{
		TreeMap tokei = new TreeMap();
		// The dictionary bytes are decoded as EUC-JP; a file in another encoding would yield
		// garbled words that never match.
		BufferedReader in = new BufferedReader(
			new InputStreamReader(srcStream,"EUC-JP"));
		// A new vector replaces the old one, so a second load does not append to earlier rows.
		dic = new Vector();
		String line;
		while((line=in.readLine())!=null){
			StringTokenizer st = new StringTokenizer(line," \t");
			// Each line must carry at least four tokens separated by spaces or tabs; a shorter
			// line, even a blank one, is skipped.
			if(st.countTokens()<4){
				continue;
			}
			// Only the first four tokens are kept and extra ones are dropped. For "あいう x y z w"
			// the row becomes {"あいう","x","y","z"}, where vs[0] is the searched word and vs[1],
			// vs[2] are shown with results.
			String[] vs = new String[4];
			for(int i=0;i<vs.length;i++){
				vs[i] = st.nextToken();
			}
			int length = vs[0].length();
			Integer k = new Integer(length);
			MatchCount cnt = (MatchCount)tokei.get(k);
			if(cnt==null){
			    cnt = new MatchCount();
			    cnt.length = length;
			    tokei.put(k,cnt);
			}
			cnt.count++;
			dic.add(vs);
		}
	}

    /**
     * 入力に関するGUIを管理します。
     */
    static class MojipitaPanel extends JPanel
    	implements ActionListener, Runnable{
        JTextField		tf;
        JButton[]		buttons;
        JTextArea		resultArea;
        JCheckBox		chkFrontmatch;
        /**
         * Insertion position for keyboard buttons, kept by setChar; it can drift from the field's
         * real content when text is typed directly.
         */
        int				curPoint;
        JLabel			statField;
        
        boolean			frontMatch;
        /**
         * Volatile because it is written on the event thread and read by search threads and by the
         * result callback.
         */
        volatile Thread	searchThread;

        final Main		owner;
        
        MojipitaPanel(Main owner){
            this.owner = owner;
            curPoint = 0;
        }
        /**
         * 検索パターンに前方一致のパターンマークを入れるかです。
         */
        void setFrontmatch(boolean frontmatch){
        	this.frontMatch = frontmatch;
        }
        /**
         * 表示するコントロールの配置を行います。
         */
        public void addNotify(){
        	// The parent's addNotify runs first, then the layout is built from scratch inside this
        	// panel.
        	super.addNotify();
            setLayout(new BorderLayout());
            
            Insets buttonMargin = new Insets(1,2,1,2);
            Font bfont = new Font("Dialog",Font.PLAIN, 12);
            
            JPanel p;
            JPanel topPanel = new JPanel(new BorderLayout());
            add(topPanel,BorderLayout.CENTER);
            JPanel sp;
            sp = new JPanel(new BorderLayout());
            topPanel.add(sp,BorderLayout.NORTH);
            sp.add(new Label("検索語"),BorderLayout.WEST);
            tf = new JTextField();
            sp.add(tf,BorderLayout.CENTER);
            // Every caret move starts a search, including moves caused by setText in setChar, so
            // each button press searches once more.
            tf.addCaretListener(new CaretListener(){
                public void caretUpdate(CaretEvent evt){
                	goSearch();
                }
            });
            chkFrontmatch = new JCheckBox("前方一致");
            sp.add(chkFrontmatch, BorderLayout.EAST);
            chkFrontmatch.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		setFrontmatch(chkFrontmatch.isSelected());
                	goSearch();
            	}            	
            });
            chkFrontmatch.setFont(bfont);

            // Sixteen rows of five characters give 80 buttons, and full-width spaces are counted
            // as placeholders.
            int count=0;
            for(int i=0;i<chs.length;i++){
            	count+=chs[i].length();
            }
            // A 4×4 grid holds sixteen row panels, and each row panel is a 1×5 grid of buttons.
            p = new JPanel(new GridLayout(4,4));
            buttons = new JButton[count];
            JPanel[] pans = new JPanel[chs.length];
            
			JButton b;
			String key;
			int idx = 0;
            for(int i=0;i<chs.length;i++){
            	pans[i] = new JPanel(new GridLayout(1,chs[i].length()));
            	p.add(pans[i]);
                for(int j=0;j<chs[i].length();j++){
                	key = chs[i].substring(j,j+1);
                    b = new JButton(key);
                    pans[i].add(b);
    				b.setMargin(buttonMargin);
    				b.setFont(bfont);
                    // Full-width spaces only pad rows; they are disabled so they never reach
                    // setChar.
                    if("　".equals(key)){
	                    b.setEnabled(false);
	                    b.setBackground(Color.LIGHT_GRAY);
	                } else if("？".equals(key)){
			            b.setBackground(new Color(255,204,204));
			        } else if("←".equals(key)){
			            b.setBackground(new Color(204,255,204));
			        } else if("Ｃ".equals(key)){
			            b.setBackground(new Color(204,204,255));
		        	}
                    // The action command is the button's single character, which actionPerformed
                    // passes to setChar.
                    b.setActionCommand(key);
                    b.addActionListener(this);
                    buttons[idx++] = b;
                }
            }
            resultArea = new JTextArea(3,3);
            resultArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(resultArea);
            JPanel p2 = new JPanel(new BorderLayout());
            p2.add(p,BorderLayout.NORTH);
            p2.add(scrollPane,BorderLayout.CENTER);
            topPanel.add(p2,BorderLayout.CENTER);
            statField = new JLabel("initialized.");
    		statField.setFont(bfont);
            add(statField,BorderLayout.SOUTH);
        }

        public void actionPerformed(ActionEvent evt){
            String label=evt.getActionCommand();
            setChar(label);
        }

        /**
         * ボタンがクリックされたときの動きです。
         * 文字の挿入や削除を行います。
         */
        void setChar(String c){
            String src = tf.getText();

            // Backspace always removes the last character, not the one at curPoint, and steps
            // curPoint back. With "あい" and curPoint 2 the result is "あ" and 1. If the text was
            // typed directly, curPoint may go below zero, and the clamp further down corrects
            // that.
            if("←".equals(c)) {
                if(src.length()>0) {
                	// DELETE
                    tf.setText(
                    	src.substring(0,src.length()-1));
                    curPoint--;
                }
                return;
            } else if("Ｃ".equals(c)) {
                tf.setText("");
                curPoint = 0;
                return;
            }
            
            // 直接入力で文字列が変わっている場合に備えて挿入位置を範囲内に収めます
            curPoint = Math.max(0, Math.min(curPoint, src.length()));
            // The character is inserted at curPoint and the point moves past it. With "あう",
            // curPoint 1 and "い", the result is "あいう" and 2.
            StringBuffer text = new StringBuffer();
            text.append(src.substring(0,curPoint));
            text.append(c);
            text.append(src.substring(curPoint));
            curPoint++;
            tf.setText(text.toString());
        }
        /**
         * 要求パターンを取り出します。
         */
        String getPattern(){
            return tf.getText();
        }

        /**
         * ステータスラベルへの表示を行います。
         */
        void setState(String text){
            statField.setText(text);
        }
        
        /**
         * 検索中のスレッドがあれば参照を外して中断を促し、
         * 新しい検索スレッドを開始します。
         */
        void goSearch(){
        	// The old thread is not interrupted; dropping the reference makes it return at its
        	// next ownership check.
        	if(searchThread!=null){
        		searchThread = null;
        	}
            searchThread = new Thread(this,"SearchThread");
        	searchThread.start();
        }
        /**
         * 検索を行います。
         */
        public void run(){
        	// 他のスレッドが掻っ攫ってたら出番無しです
        	if(searchThread!=Thread.currentThread()){
        		return;
        	}
            String src = tf.getText();
            // パターンがない場合か，
            // ？だけのパターンではじきます
            if(src.length()==0||src.matches("？+")){
                // The failure text is written straight from the search thread, not through
                // invokeLater.
                setState("match: failed");
                resultArea.setText("match: failed");
                return;
            }
            StringBuffer sb = new StringBuffer();
            StringBuffer rs = new StringBuffer();
            char c;
            int i,rpi;
            // Each character is mapped in turn: ？ becomes ".", small kana become their full-size
            // forms, and anything else is quoted. For example "？ゃ" becomes ".や", while "+" becomes
            // "\Q+\E".
            for(i=0;i<src.length();i++){
                c = src.charAt(i);
                rpi = rps[0].indexOf(c);
                if(c == '？'){
                    rs.append('.');
                } else if(rpi>=0){
                    rs.append(rps[1].charAt(rpi));
                } else {
                    // 直接入力された正規表現の記号も文字そのものとして探します
                    rs.append(Pattern.quote(String.valueOf(c)));
                }
        	   // 中断指示があるなら出ない
        		if(searchThread!=Thread.currentThread()){
        			return;
        		}
            }
            // String.matches must cover the whole word, so without this suffix only words of
            // exactly the typed length match. With it, "あ？" becomes "あ..*" and matches longer
            // words too.
            if(frontMatch){
                rs.append(".*");
            }
            Vector results = new Vector();
            TreeMap tokei = new TreeMap();
            String searchWord = rs.toString();
            int size = owner.dic.size();
            // The floor of 1 prevents division by zero below ten rows. With 1000 rows a ">" is
            // added at ix 0, 100, …, 900, ten marks in all.
            int size10 = Math.max(1, size / 10);
    		int ix=0;
            Iterator it = owner.dic.iterator();
    		while(it.hasNext()) {
				String[] vs = (String[])it.next();
    			// パターンがマッチするならリストに放り込む
                if(vs[0].matches(searchWord)){
                    results.add(vs);
                    // 文字数ごとの件数を数えます
                    int length = vs[0].length();
                    Integer k = new Integer(length);
                    MatchCount cnt = (MatchCount)tokei.get(k);
                    if(cnt==null){
                        cnt = new MatchCount();
                        cnt.length = length;
                        tokei.put(k,cnt);
                    }
                    cnt.count++;
                }
                // 適度に進捗を表示して他のスレッドに譲ります。
                if(ix++%size10==0){
                    sb.append(">");
                    setState(sb.toString());
                    Thread.yield();
                }
	    	   // 中断指示があるなら出ない
	    		if(searchThread!=Thread.currentThread()){
	    			return;
	    		}
    		}
    		StringBuffer rstext = new StringBuffer();
    		for(i=0;i<results.size();i++){
				String[] vs = (String[])results.get(i);
    		    // Each result line shows the word and the second and third tokens separated by
    		    // tabs; the fourth token is not shown.
    		    rstext.append(vs[0]);
    		    rstext.append('\t');
    		    rstext.append(vs[1]);
    		    rstext.append('\t');
    		    rstext.append(vs[2]);
    		    rstext.append('\n');
	    	   // 中断指示があるなら出ない
	    		if(searchThread!=Thread.currentThread()){
	    			return;
	    		}
    		}
    		rstext.append('\n');
    		// 文字数ごとの件数を出力します。
    		it = tokei.values().iterator();
    		while(it.hasNext()){
    			MatchCount cnt = (MatchCount)it.next();
    		    rstext.append(cnt.length);
    		    rstext.append("文字:");
    		    rstext.append(cnt.count);
    		    rstext.append("件\n");
	    	   // 中断指示があるなら出ない
	    		if(searchThread!=Thread.currentThread()){
	    			return;
	    		}
    		}
            final String state = "match: " + results.size();
            final String text = rstext.toString();
            // The thread is captured so the event-thread callback can tell whether this search is
            // still the current one.
            final Thread self = Thread.currentThread();
            // 結果はイベントスレッドで書き、その時までに新しい検索が始まっていれば書きません
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    if(searchThread==self){
                        setState(state);
                        resultArea.setText(text);
                    }
                }
            });
        }
    }
    /**
     * 文字数ごとの件数です。
     */
    static class MatchCount{
        /**
         * The length is stored beside the count so that the values can be printed without their
         * map keys.
         */
        int length;
        int count;
    }
}
