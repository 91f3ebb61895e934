// Stand-in for a sound device, for machines that have none: a Java Sound mixer provider with one
// mixer, whose output lines take samples at the rate of their format and discard them. It lets
// MicroEmulator's MIDI player play where Java Sound has no output line. The JDK's own providers
// are asked first, so a machine with a sound card still plays through its card.
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	public Mixer.Info info = new Mixer.Info("Silent", "tabaxi", "Discards what it is given", "1.00") {};
	
	public SilentMixer mixer = new SilentMixer(this.info);
	
	public final Mixer.Info[] getMixerInfo(){
		return new Mixer.Info[] { this.info };
	}
	
	public final Mixer getMixer(Mixer.Info info){
		// null asks for this provider's default mixer.
		if ((info != null) && (info != this.info)) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return this.mixer;
	}
	
	/**
	 * What the mixer and its lines share: they are open or not, with no controls and no events.
	 */
	public abstract static class SilentPart implements Line {
		
		public boolean open;
		
		public final boolean isOpen(){
			return this.open;
		}
		
		public final Control[] getControls(){
			return new Control[0];
		}
		
		public final boolean isControlSupported(Control.Type control){
			return false;
		}
		
		public final Control getControl(Control.Type control){
			throw new IllegalArgumentException("no controls");
		}
		
		/**
		 * No LineEvents are sent here, while Java Sound lines send OPEN, CLOSE, START and STOP
		 * events to their listeners.
		 */
		public final void addLineListener(LineListener listener){
		}
		
		public final void removeLineListener(LineListener listener){
		}
	}
	
	/**
	 * A mixer of output lines only. It hands out any number of them.
	 */
	public static class SilentMixer extends SilentPart implements Mixer {
		
		public Mixer.Info info;
		public Line.Info lineInfo = new Line.Info(SourceDataLine.class);
		public Vector lines = new Vector();
		
		public SilentMixer(Mixer.Info info){
			this.info = info;
		}
		
		public final Mixer.Info getMixerInfo(){
			return this.info;
		}
		
		public final Line.Info[] getSourceLineInfo(){
			return new Line.Info[] { this.lineInfo };
		}
		
		public final Line.Info[] getTargetLineInfo(){
			return new Line.Info[0];
		}
		
		public final Line.Info[] getSourceLineInfo(Line.Info info){
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		
		public final Line.Info[] getTargetLineInfo(Line.Info info){
			return new Line.Info[0];
		}
		
		public final boolean isLineSupported(Line.Info info){
			return this.lineInfo.matches(info);
		}
		
		public final Line getLine(Line.Info info){
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("no such line: " + info);
			}
			SilentLine line = new SilentLine();
			this.lines.addElement(line);
			return line;
		}
		
		public final int getMaxLines(Line.Info info){
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}
		
		public final Line[] getSourceLines(){
			Vector open = new Vector();
			for (int i = 0; i < this.lines.size(); i++) {
				if (((Line) this.lines.elementAt(i)).isOpen()) {
					open.addElement(this.lines.elementAt(i));
				}
			}
			Line[] result = new Line[open.size()];
			open.copyInto(result);
			return result;
		}
		
		public final Line[] getTargetLines(){
			return new Line[0];
		}
		
		public final void synchronize(Line[] lines, boolean maintainSync){
			throw new IllegalArgumentException("synchronization is not supported");
		}
		
		public final void unsynchronize(Line[] lines){
			throw new IllegalArgumentException("synchronization is not supported");
		}
		
		public final boolean isSynchronizationSupported(Line[] lines, boolean maintainSync){
			return false;
		}
		
		public final Line.Info getLineInfo(){
			return new Line.Info(Mixer.class);
		}
		
		public final void open(){
			this.open = true;
		}
		
		public final void close(){
			this.open = false;
		}
	}
	
	/**
	 * An output line that takes samples as fast as its format plays them, and discards them.
	 */
	public static class SilentLine extends SilentPart implements SourceDataLine {
		
		public AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		public int bufferSize;
		public boolean running;
		
		// Frames taken since the line was opened, and when the first of them was due
		public long frames;
		public long startNanos;
		
		public final void open(AudioFormat format, int bufferSize){
			this.format = format;
			this.bufferSize = bufferSize;
			this.frames = 0;
			this.startNanos = System.nanoTime();
			this.open = true;
		}
		
		public final void open(AudioFormat format){
			// Half a second of samples
			open(format, format.getFrameSize() * (int) format.getFrameRate() / 2);
		}
		
		public final void open(){
			open(this.format);
		}
		
		/**
		 * Blocks until the frames written so far would have played, as a device's line does.
		 */
		public final int write(byte[] data, int offset, int length){
			// A device's write returns once the data fits its buffer. This one keeps no bytes and
			// waits until they would have played.
			this.frames += length / this.format.getFrameSize();
			long due = this.startNanos + (long) (this.frames * 1000000000.0 / this.format.getFrameRate());
			long wait = due - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			return length;
		}
		
		/**
		 * Returns at once, where a device's drain blocks until queued data has played; here
		 * nothing is ever queued.
		 */
		public final void drain(){
		}
		
		public final void flush(){
		}
		
		public final void start(){
			this.running = true;
		}
		
		public final void stop(){
			this.running = false;
		}
		
		public final boolean isRunning(){
			return this.running;
		}
		
		/**
		 * Active whenever started, while a device's line is active only while data actually moves.
		 */
		public final boolean isActive(){
			return this.running;
		}
		
		public final AudioFormat getFormat(){
			return this.format;
		}
		
		public final int getBufferSize(){
			return this.bufferSize;
		}
		
		public final int available(){
			// Nothing waits in the buffer: written samples are gone once write returns.
			return this.bufferSize;
		}
		
		public final int getFramePosition(){
			return (int) this.frames;
		}
		
		public final long getLongFramePosition(){
			return this.frames;
		}
		
		public final long getMicrosecondPosition(){
			return (long) (this.frames * 1000000.0 / this.format.getFrameRate());
		}
		
		public final float getLevel(){
			return AudioSystem.NOT_SPECIFIED;
		}
		
		public final Line.Info getLineInfo(){
			return new DataLine.Info(SourceDataLine.class, this.format);
		}
		
		public final void close(){
			this.open = false;
			this.running = false;
		}
	}
}
