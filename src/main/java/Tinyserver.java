/*
 * Applet that lays out rows of labels, a text field and buttons, and turns each button press into
 * text commands for a TCP server on the applet's host. cmd is the only path to that server: each
 * call opens a new connection and returns the joined "D " lines of the reply. init builds the UI
 * and sets host and port before the graph's first fetch. start launches run, which polls the
 * temperature, the server clock and the graph each second until stop sets bgQuit. Both the event
 * thread and the worker thread call cmd.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Tinyserver extends JApplet
		implements ActionListener, Runnable {
   	String host;
   	int port;
    
    JLabel label_temp;		//	現在の温度
	JLabel label_time1;		//	時刻表示
	TempGraph1h tg1h;		//	１時間温度変化グラフ
    Thread bgth;
    boolean bgQuit;
    
    /**
     * init_field fills both maps, so actionPerformed can route an event by component name and init
     * can fetch labels by name.
     */
    Map compToName;			//	コンポーネントから名前
	Map nameToComp;			//	名前からコンポーネント
   
    //	UIコンポーネント生成
    private void init_field(Container pane,String fdata[][]){
    	for(int i = 0 ; i < fdata.length ; i++){
    		String line[] = fdata[i];
    		Panel panel = new Panel();
    		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    		panel.setBackground(new Color(0xf0f0ff));
    		panel.add(new Label(line[0]));		//	行タイトル
    		
    		for(int j = 1 ; j < line.length ; j++){
    			String s = line[j];
    			int k = s.indexOf('|');
    			String title;
    			String name;
    			// A spec without '|' uses the same text for name and title, while "lbl_time1|"
    			// gives a label with an empty title.
    			if (k < 0){
    				title = s;
    				name = s;
    			}else{
    				name = s.substring(0,k);
    				title = s.substring(k+1);
    			}
    			JComponent comp;
    			// The name prefix picks the component type: tf_ gives a text field, lbl_ a label,
    			// and anything else a button; text fields and buttons report to actionPerformed.
    			if( name.startsWith("tf_") ){
    				JTextField tf = new JTextField(30);
    				tf.addActionListener(this);
    				comp = tf;
    			} else if( name.startsWith("lbl_") ){
    				comp = new JLabel(title);
	       		} else {
    				JButton btn = new JButton(title);
    				btn.addActionListener(this);
    				comp = btn;
	       		}
    			panel.add(comp);
    			compToName.put(comp, name);
    			nameToComp.put(name, comp);
    		}
    		pane.add(panel);
    	}
    }

    public void init() {
		String[][] fdata = {
			{"時刻", "lbl_time1|", "time_set|セット" }, 
			{"メッセージ", "tf_mesg", "mes_send|送信"}, 
			{"TV", "tv_onoff|ON/OFF","tv_1ch|1CH","tv_4ch|4CH","tv_6ch|6CH","tv_8ch|8CH", "tv_fm|TV/FM"},
			{"エアコン", "ac_on|On", "ac_off|Off" },
			{"温度", "lbl_temp|温度:"},
		};
		compToName = new HashMap();
		nameToComp = new HashMap();
		
        Container pane = getContentPane();
        
        pane.setLayout( new FlowLayout(FlowLayout.LEFT, 5,5));

		init_field(pane, fdata);

		// These casts look components up by name, so they depend on the lbl_temp and lbl_time1
		// entries in fdata.
		label_temp = (JLabel)nameToComp.get("lbl_temp");
		label_temp.setBackground(new Color(0xf0f0f0));
		
		label_time1 = (JLabel)nameToComp.get("lbl_time1");
		
		pane.add( tg1h = new TempGraph1h( this, 320,200) );


		// applet のホスト名を接続先にする
    	host = getCodeBase().getHost();
    	// The server is the applet's own host unless that is empty or one particular host name, in
    	// which case a fixed local address is used.
    	if( host.equals("devpc.example") || host.equals("")  ){
    		host = "192.168.0.49";
    	}
		port = 14001;
		
		// グラフの初期化
		tg1h.init();
    }
    
    // ワーカースレッドの処理
    public void start(){
		//スレッドの起動
		bgQuit = false;
		bgth = new Thread(this,"bgth");
		bgth.start();
    }

	// ワーカースレッドの停止
	public void stop()
	{
		bgQuit = true;
	}
    
    //	コンポーネントイベント処理
    public void actionPerformed(ActionEvent e ){
		Object src = e.getSource();
		String name = "";
		// A source missing from the map leaves name empty, which matches no branch.
		if( compToName.containsKey(src) ){
			name = (String)compToName.get(src);
		}
		// Pressing Enter in the text field and pressing the send button both send the field's
		// text.
		if( name.equals("tf_mesg") || name.equals("mes_send") ){
	   		JTextField tf = (JTextField)nameToComp.get("tf_mesg");
		   	sendMessageToXport( tf.getText() );
	   	}else if( name.equals("tv_onoff") ){
			cmd("txir k 40 04 01 00 bc bd");
	   	}else if( name.equals("tv_1ch") ){
			cmd("txir k 40 04 01 00 18 19");
	   	}else if( name.equals("tv_4ch") ){
			cmd("txir k 40 04 01 00 c8 c9");
	   	}else if( name.equals("tv_6ch") ){
			cmd("txir k 40 04 01 00 58 59");
	   	}else if( name.equals("tv_8ch") ){
			cmd("txir k 40 04 01 00 a8 a9");
	   	}else if( name.equals("tv_10ch") ){
			cmd("txir k 40 04 01 00 d8 d9");
	   	}else if( name.equals("tv_fm") ){
			cmd("txir k 40 04 01 00 77 76");
	   	}else if( name.equals("ac_on") ){
 			cmd("txir c 14 86 bc 08 f7 ec 13 b6 ff 00 ff 00 b3 ff 00 ff 00");
	   	}else if( name.equals("ac_off") ){
 			cmd("txir c 14 86 bc 08 f7 e4 1b b6 ff 00 ff 00 b3 ff 00 ff 00");
		 }else if( name.equals("time_set") ){
		 	setCurrentTime();
	   	}
    }

   	//	サーバコマンド発行
    public synchronized String cmd(String str)
	{
		Socket theSock = null;
		DataOutputStream sockout;
		BufferedInputStream sockin;
		
		
		String data = "";
		try {
			theSock = new Socket(host, port);
            // Reads block for at most 5 seconds; a timeout ends the reply loop through the inner
            // catch, and the data collected so far is returned.
            theSock.setSoTimeout(5000) ;

			// Socket Out
			sockout = new DataOutputStream(theSock.
			    	getOutputStream());
			// Socket In
			sockin = new BufferedInputStream(theSock.
						getInputStream());

			// コマンドを送る
			byte[] ab = str.getBytes("Shift_JIS");
			for(int i=0;i<ab.length;i++) 
			    sockout.writeByte(ab[i]);
			sockout.writeByte('\r');	// \r
			sockout.flush();

			// サーバからのレスポンスを取得
			byte[] buf = new byte[200];
			try{
				String s, part = "";
				do{
					// Each pass peeks up to 200 bytes ahead for a newline, rewinds with reset,
					// then consumes the line and its newline; s holds the line without the
					// newline. A longer line is kept in part and completed by the next passes.
					sockin.mark(200);

					int c,i;
					
					for( i=0; i<200; i++){
						c = sockin.read();
						if( c=='\n' ){
							break;
						}
					}
					sockin.reset();
					int n = sockin.read(buf,0, Math.min(i+1, 200));
					if( n < 0 ) break;
					s = part + new String(buf, 0, Math.min(i, n));
					if( i == 200 ){ part = s; s = ""; continue; }
					part = "";
					
					// 'D'で始まるデータを連結 (D データ構造)
					if( s.startsWith("D ") ){
						// For the reply lines "D 12 5" and "Ok." the result is "12 5"; several D
						// lines are joined with no separator.
						data += s.substring(2);
					}
					//	"Ok."で終わる
				}while( !s.startsWith("Ok.") );
			} catch (Exception e) {
				System.err.println("Exception:" + e.toString());
			}

			sockin.close() ;
			sockout.close() ;
			theSock.close() ;
		} catch (Exception e) { 
			System.err.println("Exception:" + e.toString());
		} finally {
			try{ if( theSock != null ) theSock.close(); } catch (Exception e) { }
		}
		return data;
	}

	// メッセージ送信 テキストメッセージを送信
    public void sendMessageToXport(String ss) {
 		// Each step opens its own connection, and the four run in this order on the event thread.
 		cmd( "ev on" );			// IEイベント通知
 		cmd( "mb sjis" );		// サーバメモリを ShiftJISモードにする
 		cmd( "ma "+ss );		// メモリにメッセージを設定
 		cmd( "mss" );			// モニタに表示
	}

	// 現在時刻を機器に設定する
	public void setCurrentTime(){
		Calendar c = Calendar.getInstance();
		int yy   = c.get(Calendar.YEAR);
		// Calendar months start at 0, so January is sent as 1.
		int mm  = c.get(Calendar.MONTH)+1;
		int dd   = c.get(Calendar.DAY_OF_MONTH);
		int hh    = c.get(Calendar.HOUR_OF_DAY);
		int mi   = c.get(Calendar.MINUTE);
		int ss   = c.get(Calendar.SECOND);
		// DAY_OF_WEEK counts Sunday as 1, so this sends Sunday as 0 through Saturday as 6.
		int dow = c.get(Calendar.DAY_OF_WEEK)-1;        
		cmd("date "+yy+" "+mm+" "+dd+" "+hh+" "+mi+" "+ss+" "+dow);
	}
	
	//	background thread
	public void run(){
	  	String s;
		Pattern p = Pattern.compile("(\\d+\\.\\d+)");
		Matcher m;
		// start resets the flag; a thread that start has since replaced ends too.
		while( !bgQuit && bgth == Thread.currentThread() ){
			// 現在の温度を取得するコマンド実行
			s = cmd("temp");
			// 正規表現で温度値を取り出す
			m = p.matcher(s);
			// The first number with a decimal point in the reply, such as 23.45, is shown; if
			// there is none, a placeholder is shown.
			if( m.find() ){
				s = m.group(1);
			}else{
				s = "xx.xx";
			}
			label_temp.setText("現在:"+s);
		
			// 機器の時刻を取得する
			s = cmd("date");
			if( label_time1 != null ) label_time1.setText("ミニサーバの時刻:"+s);

			// Passing false lets the graph refetch only when its last successful fetch is more
			// than a minute old.
			tg1h.updateData( false );
		
			// 一秒待つ
			try{
				// stop takes effect only when the loop condition is next checked, after the
				// current commands and this sleep.
				Thread.sleep(1000);
			} catch ( Exception e ) { }
		}
	}
}
