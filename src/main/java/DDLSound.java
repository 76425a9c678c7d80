/*
 * Plays AMR sound effects and MIDI music through MMAPI players kept in one static array, with
 * effects first and music after them. The constructor stores the MIDlet whose class opens the
 * resources, so it must run before loadSound. playIt starts a clip only when the previous clip is
 * not playing; otherwise it queues the index. StopListener plays the head of that queue when a
 * clip reaches end of media. All state is static and shared by every caller.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

class DDLSound {

	static private MIDlet m_Parent;
	
	static private int m_numSound;
	static private int m_numMusic;	
	/**
	 * Effect i sits at index i and music m at numSound + m, which is how playMusic offsets its
	 * index.
	 */
	static private Player[] m_soundFx;

	static private boolean m_SoundOn;
	
	
	static private int m_soundQueueLength;
	static private int [] m_soundQueue;
	private final static int MAX_SOUNDS_IN_QUEUE = 4;
	/**
	 * Index of the clip started last, or -1 if none; playIt deallocates it before starting the
	 * next one.
	 */
	static private int m_prevSound;
		
	public DDLSound(MIDlet m_Parent) {
		DDLSound.m_Parent = m_Parent;
		this.m_prevSound = -1;
		this.m_numSound = 0;
		this.m_numMusic = 0;
		this.m_SoundOn = true;
	}

	public static void setSoundOnOff(boolean on) {
		DDLSound.m_SoundOn = on;
	}

	public static boolean soundIsEnabled() {
		return DDLSound.m_SoundOn;
	}

	/**
	 * If an effect fails to load, the outer catch keeps the previous counts even though the arrays
	 * were replaced.
	 */
	public static void loadSound(String[] namesSound, int numSound,	String[] namesMusic, int numMusic) {
		try {
			m_soundFx = new Player[numSound + numMusic];
			m_soundQueue = new int[MAX_SOUNDS_IN_QUEUE] ;
			m_soundQueueLength = 0;
			for (int i = 0; i < numSound; i++) {
				m_soundFx[i] = Manager.createPlayer(m_Parent.getClass().getResourceAsStream("/" + namesSound[i] + ".amr"),	"audio/amr");
				m_soundFx[i].addPlayerListener( new StopListener());						
			}

			try {
				for (int i = 0; i < numMusic; i++) {
					m_soundFx[numSound + i] = Manager.createPlayer(m_Parent.getClass().getResourceAsStream("/" + namesMusic[i] + ".mid"), "audio/midi");
					m_soundFx[numSound + i].addPlayerListener( new StopListener());						
				}
			} catch (Exception e) {
				// One failing music file disables all music, so musicAvailable then returns false.
				numMusic = 0;
			}
			DDLSound.m_numSound = numSound;
			DDLSound.m_numMusic = numMusic;
		} catch (Exception e) {}
	}
	
	public static boolean musicAvailable() {
		if (m_numMusic > 0) return true;
		else				return false;
	}

	public static void playSound(int sound, boolean loop) {
		if (sound >= 0 && sound < m_numSound)
			playIt(sound, loop);
	}

	public static boolean isSoundEffectAvailable(int sound, boolean loop) {
		if (sound >= 0 && sound < m_numSound)
			return true;
		else
			return false;
	}

	public static void playMusic(int music, boolean loop) {
		if (music >= 0 && music < m_numMusic)
			playIt(music + m_numSound, loop);
	}
	
	public static void stopAllSound() {
	    try {
	    	if (m_prevSound >= 0) {
				m_soundFx[m_prevSound].stop();
				m_soundFx[m_prevSound].deallocate();		
	    	}
	    	// Clearing the queue length stops StopListener from starting queued clips after this
	    	// call.
	    	m_prevSound = -1;
	    	m_soundQueueLength =0;
	    } catch (Exception e) { }	    
	}

	public static void stopAndClose() {
		try {
			// Closed MMAPI players can't be restarted, so loadSound must run again before anything
			// plays.
			for (int i = 0; i < m_numSound + m_numMusic; i++) {
				m_soundFx[i].stop();
				m_soundFx[i].close();
			}
		} catch (Exception e) { }
	}

	public static boolean isSoundPlaying() {
		return false;
	}

	static private void playIt(int sound, boolean loop) {
		if (!m_SoundOn) return;
				
		if (m_soundFx[sound] != null)
			try {
			
				// while another sound is still playing, queue this one instead
				if (m_prevSound >= 0 && m_soundFx[m_prevSound].getState()==Player.STARTED) {
					// At most three indexes are queued, because the length must stay below
					// MAX_SOUNDS_IN_QUEUE - 1; a request for the clip already playing is dropped.
					if (m_soundQueueLength < MAX_SOUNDS_IN_QUEUE - 1 && sound != m_prevSound) {						
						m_soundQueue[m_soundQueueLength] = sound;
						m_soundQueueLength++;
					}				
				} else {
					
					if (m_prevSound >= 0) {
						m_soundFx[m_prevSound].deallocate();
					}
					
					m_soundFx[sound].prefetch();
					if (loop)
						m_soundFx[sound].setLoopCount(-1);
					else
				 		m_soundFx[sound].setLoopCount(1);
				 	
				 	m_soundFx[sound].start();
					m_prevSound = sound;
				}			
			} catch (Exception e) { }
	}		

	public static class StopListener implements PlayerListener
	{
		public StopListener()
		{
		}
		public void playerUpdate(Player player, String event, Object eventData)
		{
			try {
				if (event.equals(PlayerListener.END_OF_MEDIA)) {			
			        if (m_soundQueueLength > 0) {
			        	// The head is played once, then the rest shift down one; for example, a
			        	// queue of 5, 2, 7 becomes 2, 7 with length 2.
			        	playIt(m_soundQueue[0], false);
			        	if (m_soundQueueLength > 1) {
							for (int i=1; i<m_soundQueueLength; i++) {
								m_soundQueue[i-1] = m_soundQueue[i];
							}
			        	}
		        		m_soundQueueLength--;
			        }
				}
			} catch (Exception e) {
			} 
		}
	}
}
