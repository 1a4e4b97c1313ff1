/*
 * Draws a line graph of 60 temperature samples fetched through the Tinyserver passed in, with a
 * light 0.1-degree grid, labelled whole degrees and clock-time labels along the bottom. init and
 * updateData both run getData and then updateRange, which derives the scale fields a, b, dtx and
 * x2 that y2s and x2s read during paint. The range must be recomputed after every fetch, because
 * the drawing scale depends on the current data. A click forces a refresh, and the applet's worker
 * thread calls updateData every second.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempGraph1h extends Canvas implements MouseListener{
	Tinyserver tserver;
	
	// データの数
	int DataSize = 60;

	// グラフの範囲
	int x1, x2, y1, y2;

	// スケール
	double a, b;
	
	int dtx;
   	
	/**
	 * Millisecond time of the last successful fetch; updateData measures age from it and timeStr
	 * counts axis labels back from it.
	 */
	long tGetData;
	
	double t_min, t_max;
	double[] data;
	
	// コンストラクタ
	public TempGraph1h (Tinyserver ts, int xsize, int ysize){
		tserver = ts;
		// データの数
		data = new double[ DataSize ];
		for(int i=0; i<DataSize; i++){
			data[i] = 15.0;
		}
		
		// グラフの背景
        this.setBackground(new Color(0xf0f0e0));

		// 指定したサイズにする
        this.setSize(xsize, ysize);
        
        // グラフの範囲
		x1 = 60;  x2 = xsize -10;
		// Pixel y grows downward, so y1 is the bottom edge and y2 the top; updateRange replaces x2
		// later.
		y1 = ysize -25; y2 = 30;
  	}

    public void init( ){
       	// updateRange scales to the data's minimum and maximum, so the data must be loaded first.
       	getData();
		updateRange();
		addMouseListener(this);
    }
	
	//	描画
	public void paint(Graphics gc) {
		gc.setColor(Color.black);
		gc.drawString("最近60分の温度変化", x1+5, y2-5);
		
		drawYScale(gc, 0.1,new Color(0xe0e0e0), false);
		drawYScale(gc, 1.0,new Color(0xc0c0c0), true);
		drawXScale(gc, 3,new Color(0xc0c0c0));
		
		gc.drawRect(x1,y2, x2-x1,y1-y2);
		
		for( int i=1; i<DataSize; i++ ){
			int x0 = x2s(i-1);
			int y0 = y2s(data[i-1]);
			int x  = x2s(i);
			int y  = y2s(data[i]);
			gc.drawLine( x,y, x0,y0);
		}
	}
	
	//	値の範囲（上下の値）を求める
	//	表示の拡大縮小のため画面に表示可能なようにデータの時間軸の拡大率も求める
	public void updateRange(){
		// グラフの最大値・最小値を求める
		int c = 0;
		t_min = t_max = 15.0;
		for( int i=0; i<DataSize; i++) {
			if( c==0 ){
				t_min = t_max = data[i];
			} else {
				 t_min = Math.min(t_min, data[i]);
				 t_max = Math.max(t_max, data[i]);
			}
			c++;
		}
		if( c==0 ){
			t_min = 10.0;
			t_max = 20.0;
		} else {
			double tic = 0.1;
			double margin = tic/5;
			// The extremes are widened by a fifth of a tick and snapped outward to 0.1 steps: min
			// 21.34 and max 23.07 give floor(213.2)*0.1 = 21.3 and ceil(230.9)*0.1 = 23.1.
			t_min = Math.floor((t_min-margin)/tic)*tic;
			t_max = Math.ceil((t_max+margin)/tic)*tic;
		}
		// The scale a is negative because y2 lies above y1: with a 200-pixel-high canvas, y1 = 175
		// and y2 = 30, so a 1.8-degree range gives about -80.6 pixels per degree.
		a = (y2-y1)/(t_max -t_min);
		b = y1;

		Dimension d = getSize();

		// This uses integer division, so a 320-wide canvas gives 250/60 = 4 pixels per sample, and
		// x2 becomes 60 + 59*4 + 1 = 297.
		dtx = (d.width - x1 - 10)/DataSize;
		if( dtx < 1 ){
			dtx = 1;
		}
		int gw = (DataSize-1)*dtx+1;
		x2 = x1 +gw;
    }
	
	//	データの取得
    public void getData(){
		String s;
		
		// データ保存の数等を調べる  rtp H
		// rtpの実行結果（'H'クラスのデータの数 先頭データのインデックス（nod start）が返ってくる
       	Pattern p;
       	Matcher m;
       	p = Pattern.compile("(\\d+)\\s+(\\d+)");
		 s = tserver.cmd("rtp H");
		 m = p.matcher(s);
		// Here tGetData is not advanced, so updateData retries on every later call until a fetch
		// succeeds.
		if( ! m.find() ){
			// マッチしないデータ形式
			return;
		}
		int nod = Integer.parseInt(m.group(1));
		int start = Integer.parseInt(m.group(2));

		// データを取得する
		s = tserver.cmd("rtd H 0 "+nod);
		// 温度データは100を掛けた値で返ってくる
		p = Pattern.compile("\\d+");
		m = p.matcher(s);
		//  !m.find() で分節が無くなるまで・・
		int j=0;
		for( int i=0; i < nod; i++ ){
			// Each search resumes where the previous match ended; if fewer than nod numbers
			// arrive, the remaining slots keep their old values.
			if( ! m.find(j) ){
					break;
			}
			s = m.group();
			j = m.end();
			
			// Values arrive in hundredths, so "2345" becomes 23.45.
			double t = Double.parseDouble(s)/100;
			// The samples are rotated so that received position start lands at index 0: with nod
			// 60 and start 15, i = 15 goes to 0 and i = 0 goes to 45.
			data[(i+nod-start)%nod] = t;
		}
		tGetData = System.currentTimeMillis();
    }

 	//	縦軸（温度）のスケール変換 y座標系→デバイス
    public int    y2s(double y){ return (int)( a*(y-t_min) + b); /* y == t_min -> y1, y == t_max ->y2 */ }
 	//	横軸（データ）のスケール変換 ｘ座標系→デバイス
    public int x2s(int x){ return dtx*x+x1; /* x == 0 -> x1, x == n -> x2 */ }

    public void drawYScale(Graphics gc, double tic, Color color, boolean bDrawText){
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2); //小数点以下の最大表示桁数を2に
        nf.setMinimumFractionDigits(2); //小数点以下の最小表示桁数を2に
        
        FontMetrics fm = gc.getFontMetrics();
		double y0 = Math.ceil(t_min/tic)*tic;
		// The 0.04 slack lets the top tick through when repeated addition of tic drifts slightly
		// past t_max.
		for( double y=y0; y<t_max+0.04; y+= tic ){
			int ys = y2s(y);
			gc.setColor(color);
			gc.drawLine(x1, ys, x2, ys);
			
			String s = nf.format(y)+"℃";
			int w = fm.stringWidth(s);
			int h = fm.getHeight();
			gc.setColor(Color.black);
			if( bDrawText ) gc.drawString(s, x1-w-5, ys+h/3 );
		}
    }

    public void drawXScale(Graphics  gc, int nDiv, Color color ){
        FontMetrics fm = gc.getFontMetrics();
        int h = fm.getHeight();

		for( int i=0; i<=nDiv;i++ ){
			// With nDiv 3, ticks fall on samples 0, 20, 40 and 60, labelled with the times 60, 40,
			// 20 and 0 minutes before the fetch.
			int x = DataSize*i/nDiv;
			int xs = x2s(x);
			gc.setColor(color);
			if( i < nDiv ) gc.drawLine(xs, y1, xs, y2);
			String s = timeStr(DataSize-x);
			int w = fm.stringWidth(s);
			gc.setColor(Color.black);
			gc.drawString(s, xs-w/2, y1+h+3 );
		}
    }
 
    //	時間表示
    public String timeStr(int t){
    	//  データ取得時刻の t 分前の時刻を "HH:mm" で返す
	    Date date = new Date(tGetData - t*60*1000) ;
	    Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    DecimalFormat fmt= new DecimalFormat();
	    // The "00" pattern pads hours and minutes to two digits, so 9:05 prints as 09:05.
	    fmt.applyPattern("00");
		return fmt.format(c.get(Calendar.HOUR_OF_DAY)) +":"+fmt.format(c.get(Calendar.MINUTE));
	}

	//	マウスイベント
	public void mouseClicked( MouseEvent ev ){
		updateData( true );
	}
	
	public void mouseEntered( MouseEvent ev ){}

	public void mouseExited( MouseEvent ev ){}

	public void mousePressed( MouseEvent ev ){}

	public void mouseReleased( MouseEvent ev ){}

	//	一分以上立ってたら最新データを取得し表示を更新する
	public synchronized void updateData( boolean bForce ){
		long t = System.currentTimeMillis(); 
		long d = t - tGetData;
		// The worker thread passes false once a second, so a refetch happens about once a minute
		// unless a click forces one.
		if( bForce || d > 60*1000 ){
			getData();
			updateRange();
			repaint();
		}
	}
}
