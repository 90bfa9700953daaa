/*
 * Keeps a local data folder in line with a manifest served over HTTP. run fetches the manifest
 * and, when a verifier is set, its .sig companion, then parses entries of SHA-1, size, keep flag
 * and relative path. It marks a file missing unless it is a kept existing file or matches by size
 * and hash. Size, mtime and hash of good files are cached in .datasync_state so later runs can
 * skip rehashing. Missing files are fetched largest first by up to PARALLEL threads into .part
 * files that resume through HTTP Range, are checked, then moved into place; progress and outcome
 * are published through volatile public fields.
 */
package com.jaltevan.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * Sincroniza una carpeta de datos contra un servidor estático.
 *
 * Se lee el manifiesto (y, si hay verificador, su firma manifestName.sig),
 * se comprueban los archivos locales por tamaño y SHA-1, y se descargan
 * los que faltan o no coinciden, reanudando desde los archivos .part.
 */
public class DataSync implements Runnable {

	/**
	 * Lifecycle reported through phase; run ends in exactly one of DONE, FAILED or CANCELLED.
	 */
	public enum Phase {
		CHECKING, DOWNLOADING, DONE, FAILED, CANCELLED
	}

	/** Descargas concurrentes. */
	static final int PARALLEL = 4;

	/**
	 * Extra 32 MiB added to the bytes still to fetch before the free-space check, so a disk that
	 * would be left with under 32 MiB is refused.
	 */
	private static final long SPACE_MARGIN= 32L*1024*1024;
	/**
	 * Number of consecutive attempts in which the .part file did not grow before
	 * downloadWithRetries gives up on an entry.
	 */
	private static final int FAILS_IN_A_ROW= 5;

	/**
	 * The constructor guarantees a trailing slash, so open can append the encoded relative path
	 * directly.
	 */
	private final String baseUrl;
	/** Espacio disponible en el disco que aloja root. */
	protected long usableSpace(File f) { return f.getUsableSpace(); }
	private final File root;
	private final String manifestName;
	/**
	 * Volatile because setSignature may run on another thread; run copies it into a local once, so
	 * the null check and the test use the same verifier.
	 */
	private volatile BiPredicate<byte[], byte[]> signature;

	private volatile boolean cancelled;

	/**
	 * Progress fields written by the sync threads and meant to be polled from elsewhere; volatile
	 * makes each single write visible, though += on the counters is not atomic.
	 */
	public volatile Phase phase= Phase.CHECKING;
	public volatile String currentFile= "";
	public volatile String errorMessage= "";
	public volatile int filesTotal;
	public volatile int filesChecked;
	public volatile long bytesDownloaded, bytesTotal;
	/**true para purgar archivos .part huérfanos; se ejecuta antes del chequeo. */
	public volatile boolean cleanStaleParts;
	/** rutas .part removidas; se modifica desde el hilo de trabajo. */
	public final List<String> removedParts= Collections.synchronizedList(new ArrayList<String>());
	/**true tras la limpieza de .part huérfanos */
	public volatile boolean staleCleaned;
	/**
	 * Guards bytesDownloaded while worker threads add or subtract bytes concurrently.
	 */
	private final Object progressLock= new Object();

	public DataSync(String baseUrl, File root, String manifestName) {
		this.baseUrl= baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.root= root;
		this.manifestName= manifestName;
	}

	/**Verificador de la firma separada del manifiesto: recibe el manifiesto y la firma. */
	public void setSignature(BiPredicate<byte[], byte[]> verifier) {
		signature= verifier;
	}

	public void cancel() {
		cancelled= true;
	}

	@Override
	public void run() {
		try {
			// mkdirs can fail when another process creates the folder first, so the isDirectory
			// test right after is what decides.
			if (!root.exists() && !root.mkdirs()) throw new IOException("no se pudo crear "+root);
			if (!root.isDirectory()) throw new IOException("la raíz de datos no es una carpeta");
			phase= Phase.CHECKING;
			byte[] manifestBytes= readBytes(manifestName);
			BiPredicate<byte[], byte[]> verifier= signature;
			if (verifier!=null && !verifier.test(manifestBytes, readBytes(manifestName+".sig")))
				throw new IOException("firma inválida del manifiesto");
			// Parsing happens only after the signature check, so an unsigned or altered manifest
			// never yields entries.
			List<Entry> entries= parseManifest(new String(manifestBytes, "UTF-8"));
			if (cleanStaleParts) {removeStaleParts(entries);staleCleaned= true;}

			Map<String, State> state= readState();
			List<Entry> missing= new ArrayList<Entry>();
			filesTotal= entries.size();
			long lastSave= System.currentTimeMillis();
			for (Entry e : entries) {
				checkCancelled();
				File f= safeFile(e.path);
				// A keep entry that already exists is left alone whatever its size or hash;
				// otherwise isCurrent decides and may add a fresh State.
				if (!(e.keep&&f.exists()) && !isCurrent(f, e, state)) {
					missing.add(e);
				}
				filesChecked++;
				// Saving every 5 seconds keeps already computed hashes if a long check is
				// cancelled or fails midway.
				if (System.currentTimeMillis()-lastSave>5000) {writeState(state);lastSave= System.currentTimeMillis();}
			}
			writeState(state);

			long pendingBytes= 0;
			for (Entry e : missing) {
				File part= safeFile(e.path+".part");
				long done= part.isFile() ? part.length() : 0;
				// A .part longer than the expected size cannot be a valid prefix, so it is emptied
				// and counted as zero.
				if (done>e.size) done= truncate(part);
				bytesTotal+= e.size;
				bytesDownloaded+= done;
				pendingBytes+= e.size-done;
			}
			long requiredSpace= pendingBytes+SPACE_MARGIN;
			long freeSpace= usableSpace(root);
			if (freeSpace<requiredSpace)
				throw new IOException("faltan "+((requiredSpace-freeSpace+1048575)/1048576)+" MB de espacio libre");

			phase= Phase.DOWNLOADING;
			// los grandes primero
			Collections.sort(missing, new Comparator<Entry>() {
				public int compare(Entry a, Entry b) {return Long.compare(b.size, a.size);}
			});
			downloadAll(missing, state);
			writeState(state);
			currentFile= "";
			phase= Phase.DONE;
		} catch (Cancelled c) {
			phase= Phase.CANCELLED;
		} catch (Exception e) {
			errorMessage= e.getMessage()==null ? e.toString() : e.getMessage();
			// An error raised while a cancel was pending, such as a closed stream, is still
			// reported as CANCELLED, but errorMessage keeps its text.
			phase= cancelled ? Phase.CANCELLED : Phase.FAILED;
		}
	}

	/**
	 * Deletes .part files under root that belong to no manifest entry and are not the state file's
	 * temporary file. Symlinks are not counted as regular files, and a failed delete is skipped.
	 */
	private void removeStaleParts(List<Entry> entries) throws Exception {
		Set<String> expected= new HashSet<String>();
		for (Entry e : entries) {expected.add(e.path);expected.add(e.path+".part");}
		expected.add(".datasync_state.part");
		Path rootPath= root.toPath();
		List<Path> stale= new ArrayList<Path>();
		try (Stream<Path> files= Files.walk(rootPath)) {
			Iterator<Path> it= files.iterator();
			while (it.hasNext()) {
				Path p= it.next();
				if (p.getFileName().toString().endsWith(".part")
						&& Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
						&& !expected.contains(rootPath.relativize(p).toString().replace(File.separatorChar, '/'))) stale.add(p);
			}
		}
		for (Path p : stale) {
			checkCancelled();
			try {Files.delete(p);removedParts.add(rootPath.relativize(p).toString().replace(File.separatorChar, '/'));}
			catch (IOException ioe) {/* no bloquea el inicio */}
		}
	}

	private void downloadAll(final List<Entry> missing, final Map<String, State> state) throws Exception {
		final Iterator<Entry> it= missing.iterator();
		final Exception[] failure= new Exception[1];
		// For example, 2 missing files start 2 threads and 10 start 4. With none, one thread
		// starts and returns at once.
		int n= Math.min(PARALLEL, Math.max(1, missing.size()));
		Thread[] pool= new Thread[n];
		for (int i= 0; i<n; i++) {
			(pool[i]= new Thread(new Runnable() {
				public void run() {
					while (true) {
						Entry e;
						// The shared iterator is the work queue; taking each entry and testing
						// failure and cancelled under its lock means no entry is handed out twice.
						synchronized (it) {
							if (failure[0]!=null || cancelled || !it.hasNext()) return;
							e= it.next();
						}
						try {
							currentFile= e.path;
							downloadWithRetries(e);
							File f= safeFile(e.path);
							// writeState iterates the map, so every put and write is serialized on
							// the map to keep workers from changing it mid-write.
							synchronized (state) {
								state.put(e.path, new State(f.length(), f.lastModified(), e.sha1));
								writeState(state);
							}
						} catch (Exception exc) {
							// Only the first error is kept. The other workers see it at their next
							// queue check and stop taking entries.
							synchronized (it) {if (failure[0]==null) failure[0]= exc;}
							return;
						}
					}
				}
			}, "DataSync-"+i)).start();
		}
		// join is retried after an interrupt so this method never returns while workers still run.
		for (int i= 0; i<n; i++) while (pool[i].isAlive()) {
			try {pool[i].join();} catch (InterruptedException ie) {/* sigue esperando */}
		}
		if (failure[0]!=null) throw failure[0];
		// Workers that stopped because of cancel return without an exception, so the cancel is
		// turned into Cancelled here.
		checkCancelled();
	}

	private void addDownloaded(long delta) {
		synchronized (progressLock) {bytesDownloaded+= delta;}
	}

	private void downloadWithRetries(Entry e) throws Exception {
		int deadAttempts= 0;
		while (true) {
			File part= safeFile(e.path+".part");
			long before= part.isFile() ? part.length() : 0;
			try {
				download(e);
				return;
			} catch (Cancelled c) {
				throw c;
			} catch (Exception ex) {
				long after= part.isFile() ? part.length() : 0;
				// Growth of the .part file counts as progress and resets the counter, so a slow
				// but advancing link is retried indefinitely.
				deadAttempts= after>before ? 0 : deadAttempts+1;
				if (deadAttempts>=FAILS_IN_A_ROW)
					throw new IOException("no se pudo descargar "+e.path+" tras "+FAILS_IN_A_ROW+" intentos sin avance: "+ex.getMessage(), ex);
			}
			// Backoff is 1000 ms shifted by the dead-attempt count capped at 3: 0 gives 1 s, 1
			// gives 2 s, 2 gives 4 s, 3 or more give 8 s.
			sleepCancellable(1000L<<Math.min(deadAttempts, 3));
		}
	}

	private void download(Entry e) throws Exception {
		File dest= safeFile(e.path);
		File part= safeFile(e.path+".part");
		File parent= part.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) throw new IOException("no se pudo crear "+parent);

		long offset= part.isFile() ? part.length() : 0;
		if (offset>e.size) offset= truncate(part);
		// A full-size .part left by an earlier run is hashed first; if the hash fails, its bytes
		// leave the progress count and it is restarted from zero.
		if (offset==e.size && part.isFile()) {
			// la parte ya tiene el tamaño completo: se verifica antes de descargar
			if (e.sha1.equalsIgnoreCase(sha1(part))) {
				moveCompletedPart(part, dest);
				return;
			}
			addDownloaded(-offset);
			offset= truncate(part);
		}

		HttpURLConnection conn= open(e.path, offset);
		int code= conn.getResponseCode();
		boolean resume= offset>0 && code==206;
		// A 200 reply to a Range request means the server sent the whole file, so the partial
		// bytes are dropped and writing starts over. Any reply other than 200 or a 206 to a Range
		// request is an error.
		if (code==200) {
			if (offset>0) {addDownloaded(-offset);offset= truncate(part);}
			resume= false;
		} else if (!resume) {
			conn.disconnect();
			throw new IOException("HTTP "+code+" para "+e.path);
		}
		byte[] buffer= new byte[65536];
		InputStream in= conn.getInputStream();
		OutputStream out= new BufferedOutputStream(new FileOutputStream(part, resume));
		try {
			// For a 1000-byte entry resumed at offset 300, at most 700 bytes are accepted before
			// the read is rejected as oversized.
			long remaining= e.size-(resume ? offset : 0);
			try {
				int n;
				while ((n= in.read(buffer))>=0) {
					checkCancelled();
					if (n>remaining) throw new IOException("el servidor envía más de "+e.size+" bytes para "+e.path);
					out.write(buffer, 0, n);
					remaining-= n;
					addDownloaded(n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			conn.disconnect();
		}
		if (part.length()!=e.size || !e.sha1.equalsIgnoreCase(sha1(part))) {
			long wasted= part.length();
			truncate(part);
			// The subtraction is capped at the entry size, matching the most that could have been
			// counted for this entry.
			addDownloaded(-Math.min(wasted, e.size));
			throw new IOException("SHA-1 o tamaño inválido en "+e.path);
		}
		moveCompletedPart(part, dest);
	}

	private static void moveCompletedPart(File part, File dest) throws IOException {
		try {
			Files.move(part.toPath(), dest.toPath(),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception atomicMoveUnsupported) {
			Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private HttpURLConnection open(String relative, long offset) throws Exception {
		HttpURLConnection conn= (HttpURLConnection)new URL(baseUrl+urlPath(relative)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-Agent", "Jaltevan-DataSync/1");
		// An offset of 300 sends "bytes=300-", asking for everything from that byte to the end.
		if (offset>0) conn.setRequestProperty("Range", "bytes="+offset+"-");
		return conn;
	}

	private byte[] readBytes(String relative) throws Exception {
		HttpURLConnection conn= open(relative, 0);
		int code= conn.getResponseCode();
		if (code!=200) {conn.disconnect();throw new IOException("no se pudo leer "+relative+": HTTP "+code);}
		InputStream in= conn.getInputStream();
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		try {
			byte[] buffer= new byte[8192];
			int n;
			while ((n= in.read(buffer))>=0) out.write(buffer, 0, n);
		} finally {
			in.close();
			conn.disconnect();
		}
		return out.toByteArray();
	}

	private List<Entry> parseManifest(String text) throws Exception {
		String[] lines= text.replace("\r", "").split("\n");
		// The first line must be "JALTEVAN-DATA 1 " followed by one token without whitespace. Each
		// later non-empty line needs exactly four space-separated fields, so paths cannot contain
		// spaces.
		if (lines.length<1 || !lines[0].matches("JALTEVAN-DATA 1 [^\\s]+")) throw new IOException("manifiesto inválido");
		List<Entry> entries= new ArrayList<Entry>();
		Set<String> seen= new HashSet<String>();
		for (int i= 1; i<lines.length; i++) {
			if (lines[i].length()==0) continue;
			String[] f= lines[i].split(" ");
			if (f.length!=4 || !f[0].matches("[0-9a-fA-F]{40}") || !f[1].matches("[0-9]+")
					|| !(f[2].equals("-") || f[2].equals("k")))
				throw new IOException("entrada inválida en manifiesto, línea "+(i+1));
			long size;
			try {size= Long.parseLong(f[1]);} catch (NumberFormatException nfe) {
				throw new IOException("tamaño inválido, línea "+(i+1));}
			if (size<0 || !validPath(f[3]) || !seen.add(f[3]))
				throw new IOException("ruta inválida o duplicada, línea "+(i+1));
			// The hash is lowercased here; comparisons elsewhere still ignore case.
			entries.add(new Entry(f[0].toLowerCase(Locale.US), size, f[2].equals("k"), f[3]));
		}
		return entries;
	}

	private boolean isCurrent(File f, Entry e, Map<String, State> state) throws Exception {
		if (!f.isFile() || f.length()!=e.size) return false;
		State s= state.get(e.path);
		// A cached size, mtime and hash that all match let the file pass without reading it.
		if (s!=null && s.size==e.size && s.mtime==f.lastModified() && s.sha1.equalsIgnoreCase(e.sha1)) return true;
		boolean ok= e.sha1.equalsIgnoreCase(sha1(f)); //el estado guardado no coincide: se recalcula el SHA-1
		if (ok) state.put(e.path, new State(f.length(), f.lastModified(), e.sha1));
		return ok;
	}

	private Map<String, State> readState() throws IOException {
		Map<String, State> state= new HashMap<String, State>();
		File f= new File(root, ".datasync_state");
		if (!f.isFile()) return state;
		BufferedReader r= new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			while ((line= r.readLine())!=null) {
				String[] p= line.split("\\t");
				// Lines with the wrong field count, an invalid path or unparsable numbers are
				// skipped, so a damaged cache only forces rehashing.
				if (p.length==4 && validPath(p[0])) try {
					state.put(p[0], new State(Long.parseLong(p[1]), Long.parseLong(p[2]), p[3]));
				} catch (NumberFormatException nfe) {/* ignorar línea */}
			}
		} finally {
			r.close();
		}
		return state;
	}

	private void writeState(Map<String, State> state) throws Exception {
		// Writing to a temporary file and moving it over means a crash mid-write leaves the
		// previous state file in place.
		File part= new File(root, ".datasync_state.part");
		File dest= new File(root, ".datasync_state");
		BufferedWriter w= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(part), "UTF-8"));
		try {
			for (Map.Entry<String, State> e : state.entrySet()) {
				State s= e.getValue();
				w.write(e.getKey()+"\t"+s.size+"\t"+s.mtime+"\t"+s.sha1+"\n");
			}
		} finally {
			w.close();
		}
		try {
			Files.move(part.toPath(), dest.toPath(),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception atomicMoveUnsupported) {
			Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private File safeFile(String path) throws IOException {
		File f= new File(root, path).getCanonicalFile();
		File r= root.getCanonicalFile();
		// Comparing with root plus a separator rejects root itself and sibling folders such as
		// /data2 when root is /data.
		if (!f.getPath().startsWith(r.getPath()+File.separator))
			throw new IOException("ruta fuera de la raíz: "+path);
		return f;
	}

	private static boolean validPath(String p) {
		// Rejects empty, absolute, backslash and drive-letter paths. The -1 limit keeps trailing
		// empty segments, so "a/" and "a//b" fail, as do "." and ".." segments and any colon.
		if (p.length()==0 || p.startsWith("/") || p.startsWith("\\")
				|| p.indexOf('\\')>=0 || p.matches("^[A-Za-z]:.*")) return false;
		for (String seg : p.split("/", -1))
			if (seg.length()==0||seg.equals(".")||seg.equals("..")||seg.indexOf(':')>=0) return false;
		return true;
	}

	private static long truncate(File f) throws IOException {
		// Returns 0 so callers can reset the offset and truncate in one assignment.
		new FileOutputStream(f, false).close();
		return 0;
	}

	private static String sha1(File f) throws Exception {
		MessageDigest md= MessageDigest.getInstance("SHA-1");
		InputStream in= new BufferedInputStream(new FileInputStream(f));
		try {
			byte[] buffer= new byte[65536];
			int n;
			while ((n= in.read(buffer))>=0) md.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder sb= new StringBuilder();
		// Masking with 0xff keeps negative bytes as two hex digits: -1 gives "ff".
		for (byte b : md.digest()) sb.append(String.format("%02x", b&0xff));
		return sb.toString();
	}

	private static String urlPath(String relative) throws UnsupportedEncodingException {
		String[] parts= relative.split("/");
		StringBuilder sb= new StringBuilder();
		for (String p : parts) {
			if (sb.length()>0) sb.append('/');
			// URLEncoder writes spaces as "+" and a literal plus as "%2B", so this replace changes
			// only spaces: "a b/c+d" becomes "a%20b/c%2Bd".
			sb.append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	private void checkCancelled() throws Cancelled {
		if (cancelled) throw new Cancelled();
	}

	private void sleepCancellable(long ms) throws Cancelled {
		long until= System.currentTimeMillis()+ms;
		while (System.currentTimeMillis()<until) {
			checkCancelled();
			// Sleeping in slices of at most 100 ms lets a cancel end the wait within about that
			// time.
			try {Thread.sleep(Math.min(100, until-System.currentTimeMillis()));}
			catch (InterruptedException e) {/* sigue esperando */}
		}
	}

	/**
	 * One manifest line; keep marks files that are not rechecked once present.
	 */
	private static final class Entry {
		final String sha1, path;
		final long size;
		final boolean keep;
		Entry(String sha1, long size, boolean keep, String path) {
			this.sha1= sha1;
			this.size= size;
			this.keep= keep;
			this.path= path;
		}
	}

	/**
	 * Cached facts about a verified file; mtime is File.lastModified in milliseconds.
	 */
	private static final class State {
		final long size, mtime;
		final String sha1;
		State(long size, long mtime, String sha1) {
			this.size= size;
			this.mtime= mtime;
			this.sha1= sha1;
		}
	}

	/**
	 * Checked exception used only to unwind on cancel, caught separately in run and rethrown at
	 * once by downloadWithRetries.
	 */
	private static final class Cancelled extends Exception {}
}
