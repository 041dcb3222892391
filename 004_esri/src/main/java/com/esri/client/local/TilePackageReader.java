package com.esri.client.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * A reader which indexes the entries of an uncompressed tile package (zip or zip64 archive) so that they can be
 * read directly.
 * 
 */
class TilePackageReader {

	/**
	 * Entries are created from the central directory. dataOffset and size stay at Long.MAX_VALUE
	 * until loadLocalHeader fills them on first read.
	 */
	class ZipEntry {
		// as stored in the archive
		private String name; 
		// offset from the start of the zip to the local file header of this entry
		private long localHeaderOffset; 
		
		// actual starting position of data in the zip file
		private long dataOffset = Long.MAX_VALUE;
		// uncompressed file size in bytes
		private long size = Long.MAX_VALUE;			
		// whether this record has been filled out
		private boolean headerLoaded = false; 
		
		/**
		 * One permit per entry, so concurrent first reads of the same entry parse its local header
		 * only once.
		 */
		private Semaphore lock = new Semaphore(1);
		
		ZipEntry(String name, long localHeaderOffset) {
			this.name = name;
			this.localHeaderOffset = localHeaderOffset;
		}
	}
	
	/**
	 * Hashtable is synchronized. Keys are lower case with "/" separators, matching the lookups in
	 * readEntryBytes and openEntryStream.
	 */
	private Dictionary<String, ZipEntry> entries = new Hashtable<String, ZipEntry>(); // lower case to entry
	String path;
	/**
	 * Also serves as the 32-bit mask in readUnsignedInt.
	 */
	public final static long ZIP64_MAGIC_LONG = 0xFFFFFFFFL; // marks a value stored in the zip64 records
	public final static int MAX_UNSIGNED_SHORT = 0xFFFF;
    public final static short BYTE_MASK = 0xFF; // used to remove sign extended bits when reading bytes

	/**
	 * Create an TilePackageReader which reads the directory information of files inside the zip.
	 * 
	 * @param path to the zip file, throws FileNotFoundException if not found
	 * @throws IOException
	 */
	public TilePackageReader(String path) throws IOException {
		this.path = path;
		
		File file = new File(path);
		if (!file.exists()) throw new FileNotFoundException();
		RandomAccessFile rfile = new RandomAccessFile(file, "r");
		
		// readCentralDirectory closes rfile itself. IOExceptions there are printed, leaving only
		// the entries indexed so far.
		readCentralDirectory(rfile);
	}

	private void readCentralDirectory(RandomAccessFile rfile) {
		try {
			// 1. Read the end of central directory record from the last 22 bytes of the file.
			// A zip which ends with a comment is not supported since the comment length is not read.
			//
			int headerSize = 22;
			long offset = rfile.length() - headerSize;
			byte[] buff = new byte[headerSize];
			rfile.seek(offset);
			rfile.read(buff, 0, buff.length);
			
			// verify signature
			if (readUnsignedInt(buff, 0) != 0x06054b50) throw new RuntimeException("Invalid TilePackage, did not find end of central directory record.");

			// 2. Check for zip64
			long entryCount;
			long centralDirectoryStart;
			// Offset 16 holds the central directory start. All ones there means the real value
			// lives in the zip64 records.
			if (readUnsignedInt(buff, 16) != ZIP64_MAGIC_LONG) {
				// non-zip64 end of central directory record: get entry count and the position of the central directory record in the file
				entryCount = readUnsignedShort(buff, 10);
				centralDirectoryStart = readUnsignedInt(buff, 16);
			} else {
				// zip64 format: read the locator which points to the zip64 end of central directory record
				headerSize = 20;
				// The zip64 locator sits directly before the 22-byte end record, so it starts 20
				// bytes earlier.
				offset -= headerSize;
				buff = new byte[headerSize];
				rfile.seek(offset);
				rfile.read(buff, 0, buff.length);
				if (readUnsignedInt(buff, 0) != 0x07064b50) throw new RuntimeException("Invalid TilePackage, did not locate zip64 end of central directory locator.");
				
				offset = readLong(buff, 8); // start of zip 64 end of central directory record
				
				// read zip64 end of central directory record
				headerSize = 56;
				buff = new byte[headerSize];
				rfile.seek(offset);
				rfile.read(buff, 0, buff.length);
				if (readUnsignedInt(buff, 0) != 0x06064b50) throw new RuntimeException("Invalid TilePackage, did not locate zip64 end of central directory record.");				
				
				entryCount = readLong(buff, 32);
				centralDirectoryStart = readLong(buff, 48);				
			}
			
			// every central file directory header takes at least 46 bytes of the file
			if (entryCount < 0 || entryCount > rfile.length() / 46) throw new RuntimeException("Invalid TilePackage, invalid entry count in end of central directory record.");
			
			// 3. for each file read the central directory file header
			for (long i = 0; i < entryCount; i++) {
				// read central file directory header parts we care about
				headerSize = 46;
				// Each pass seeks to the current record. centralDirectoryStart is advanced past
				// the record at the end of the pass.
				rfile.seek(centralDirectoryStart);
				buff = new byte[headerSize];
				rfile.read(buff, 0, buff.length);
				if (readUnsignedInt(buff, 0) != 0x02014b50) throw new RuntimeException("Invalid TilePackage, invalid central file directory record.");
				
				// offset of the local file entry from beginning of file
				long offsetToFileData = readUnsignedInt(buff, 42);

				// read the actual file name, extra data, and entry comment
				int fileNameLength = readUnsignedShort(buff, 28);
				int extraDataLength = readUnsignedShort(buff, 30);
				int entryCommentLength = readUnsignedShort(buff, 32);
				int compressionMethod = readUnsignedShort(buff, 10);
				
				// don't index entries without a name
				if (fileNameLength != 0) {
					// so far so good, but throw an exception if the file has been compressed
					if (compressionMethod != 0) throw new RuntimeException("Invalid TilePackage, the tile package has compression which is not supported for direct reading.");
					
					// read file name
					buff = new byte[fileNameLength];
					rfile.seek(centralDirectoryStart + headerSize);
					rfile.read(buff, 0, buff.length);
					
					String name = new String(buff, "UTF-8");
					long zip64offsetToFileData = Long.MAX_VALUE;
					
					if (offsetToFileData == ZIP64_MAGIC_LONG) {
						// check for a zip64 extra field
						if (extraDataLength == 0) throw new RuntimeException("Invalid TilePackage, found zero length zip64 offset to file position.");
						
						// the extra data is a sequence of tagged TLV records
						buff = new byte[extraDataLength];
						rfile.seek(centralDirectoryStart + headerSize + fileNameLength);
						rfile.read(buff, 0, buff.length);
						
						// read the first id and tag, if it is not zip64 specific then we should not expect it and abort
						int tag = readUnsignedShort(buff, 0);
						int dataSize = readUnsignedShort(buff, 2);						
						// Only an extra block whose first record is tag 1 with exactly 8 data
						// bytes is accepted. The offset is then read just after the 4-byte tag and
						// size.
						if (tag != 1 || dataSize != 8) throw new RuntimeException("Invalid TilePackage, could not find zip64 extra field for file header.");
						
						// the size and compressed fields are not used		
						offsetToFileData = readLong(buff, 4);
					}
					
					ZipEntry entry = new ZipEntry(name, offsetToFileData);
					// keep name lower case for query later, store normalized names
					entries.put(name.replace("\\", "/").toLowerCase(), entry);
				}
				
				// next central file directory record
				centralDirectoryStart += headerSize + fileNameLength + extraDataLength + entryCommentLength;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				rfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the byte array for an entry
	 * @param entryName is case insensitive path to the entry
	 * @return the bytes of the file named by the entryName inside the tile package or null if file does not exist
	 */
	public byte[] readEntryBytes(String entryName) {
		byte[] buff = null;
		
		// tile package uses case insensitive search for entry name
		String name = entryName.replace("\\", "/").toLowerCase();
		ZipEntry entry = entries.get(name);
		if (entry != null) {
			this.loadLocalHeader(entry);
			
			// Open file stream to read data
			File file = new File(path);
			FileInputStream inputStream = null;
			try {
				// The data must fit an int-sized array and lie inside the file. With dataOffset
				// 100 in a 120-byte file, a size of 50 is rejected because only 20 bytes remain.
				if (entry.size < 0 || entry.size > Integer.MAX_VALUE || entry.dataOffset < 0
						|| entry.dataOffset > file.length() || entry.size > file.length() - entry.dataOffset) {
					throw new IOException("Invalid TilePackage, entry data exceeds the tile package file.");
				}
				inputStream = new FileInputStream(file);
				inputStream.skip(entry.dataOffset);
				buff = new byte[(int)entry.size];
				inputStream.read(buff);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}  catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}						
		}
		// Null when the entry is unknown or an IOException occurred.
		return buff;
	}
	
	/**
	 * Get the file input stream for an entry. The stream is positioned at the start of the entry's data and runs to the
	 * end of the tile package file.
	 * @param entryName
	 * @return the input stream to the entry, null if the entry is not present.
	 */
	public FileInputStream openEntryStream(String entryName) {
		FileInputStream stream = null;
		
		// tile package uses case insensitive search for entry name
		String name = entryName.replace("\\", "/").toLowerCase();
		ZipEntry entry = entries.get(name);
		if (entry != null) {
			this.loadLocalHeader(entry);
			
			// Open file stream to read data
			try {
				File file = new File(path);
				// The caller owns the stream and must close it.
				stream = new FileInputStream(file);
				stream.skip(entry.dataOffset);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return stream;
	}
	private void loadLocalHeader(ZipEntry entry) {
		// Load headers and get data offset and size
		RandomAccessFile rfile = null;
		try {
			// serializes loading of this entry's header
			entry.lock.acquire();
			// Returning here still runs the finally block, which releases the permit. Once loaded,
			// later calls skip the disk entirely.
			if (entry.headerLoaded) return;
			
			rfile = new RandomAccessFile(path, "r");
			
			// check local file header signature
			int headerSize = 30;
			rfile.seek(entry.localHeaderOffset);
			byte[] buff = new byte[headerSize];
			rfile.read(buff, 0, buff.length);

			long signature = readUnsignedInt(buff, 0);
			if (signature != 0x04034b50) {
				System.out.printf("%s 0x%x", entry.name, signature);
				throw new RuntimeException("Invalid TilePackage, invalid local file header record.");
			}
			
			// read name and extra field data sizes so we can seek to the data later
			int entryNameLength = readUnsignedShort(buff, 26);
			int entryExtraDataLength = readUnsignedShort(buff, 28);
			
			// read compressed and uncompressed sizes
			long entryCompressedSize = readUnsignedInt(buff, 18);			
			long entryUncompressedSize = readUnsignedInt(buff, 22);

			// throw exception if we have compression
			if (entryCompressedSize != entryUncompressedSize) throw new RuntimeException("Unable to read TilePackage file. Data is compressed, for tile packages only uncompressed reading is supported.");
			
			// throw exception if we are not able to read uncompressed file size
			if (entryUncompressedSize == ZIP64_MAGIC_LONG) throw new RuntimeException("Unable to read TilePackage file. Uncompressed file size is not recorded, this is not supported. Possibly contains a single file bigger than 4GB?");
			
			// set file size and position in the file of the actual data. The things the data is between are the entry name and the extra field data
			rfile.close();
			// Data follows the 30-byte header, the name and the extra field. A header at 1000 with
			// a 12-byte name and no extra data gives 1042.
			entry.dataOffset = entry.localHeaderOffset + headerSize + entryNameLength + entryExtraDataLength;
			entry.size = entryUncompressedSize;
			entry.headerLoaded = true;			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rfile != null) rfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			entry.lock.release();
		}
	}
	
	private int readUnsignedShort(byte[] buff, int offset) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234. Masking each byte stops sign extension.
		return ((buff[offset+1] & BYTE_MASK) << 8 | (buff[offset] & BYTE_MASK)) & MAX_UNSIGNED_SHORT;
	}
	
	private long readUnsignedInt(byte[] buff, int offset) {
		// Little-endian into a long, so the result is never negative. Four 0xFF bytes give
		// 4294967295.
		return ((long)(buff[offset+3] & BYTE_MASK) << 24 | (long)(buff[offset+2] & BYTE_MASK) << 16 | (long)(buff[offset+1] & BYTE_MASK) << 8 | (long)(buff[offset] & BYTE_MASK)) &  ZIP64_MAGIC_LONG;
	}
	
	private long readLong(byte[] buff, int offset) {
		// The top byte is not masked, so its sign carries into the result. A value of 2^63 or more
		// comes out negative, which the range checks on counts and offsets reject.
		return ((long)(buff[offset+7]) << 56 | (long)(buff[offset+6] & BYTE_MASK) << 48  | (long)(buff[offset+5] & BYTE_MASK) << 40 | (long)(buff[offset+4] & BYTE_MASK) << 32 |
				(long)(buff[offset+3] & BYTE_MASK) << 24 | (long)(buff[offset+2] & BYTE_MASK) << 16 | (long)(buff[offset+1] & BYTE_MASK) << 8  | (long)(buff[offset] & BYTE_MASK)) & 0xFFFFFFFFFFFFFFFFl;
	}
}
