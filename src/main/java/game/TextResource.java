package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import wrapper.WrapperMIDlet;

public final class TextResource {

	public Hashtable sections;

	// The folder that resource names are read from.
	private String folder = "/b";

	public TextResource()
	{
		sections = new Hashtable();
	}
	public TextResource(String filename)
			throws IOException
	{
		sections = new Hashtable();
		parseSections(filename, false);
	}
	public TextResource(String filename, String folder)
			throws IOException
	{
		sections = new Hashtable();
		this.folder = folder;
		parseSections(filename, false);
	}

	// read in a text resource file, convert from UTF-8 to unicode,
	// and organize the lines according to the section
	// tags. Lines before the first section tag are ignored.

	

	public final void parseSections(String filename, boolean ignoreEmpties)
			throws IOException
	{
		final String sectionTagStart = "[";
		final String sectionTagEnd = "]";
		int startIndex = 0;
		int endIndex = 0;
		String currentSection = null;
		String line = null;
		Vector lines = new Vector();
		String text = readTextFile(filename);
		
		// Each pass takes one line; the pass with no newline left flushes the open section and
		// returns.
		while (true) {
			// find the start of the next line
			endIndex = text.indexOf("\n", startIndex); 
		// get this line
			line = text.substring(startIndex, endIndex == -1 ? text.length() : endIndex - 1);

			// if on the last line, add it (last odd)
			if (endIndex == -1 && currentSection != null) {
				if (line != null && line.trim().length() > 0)
					lines.addElement(line);
			}

			if ((line.startsWith(sectionTagStart) && line.endsWith(sectionTagEnd))||endIndex==-1) {
		// if there's a current section,
		//  convert the vector of lines to an array of Strings
		//  , create a new vector to put more lines in, and
		//  add the current section to the hashtable
				if (currentSection != null && lines.size() > 0) {
					String[] sectionStore = new String[lines.size()];
					lines.copyInto(sectionStore);
					sections.put(currentSection, sectionStore);
					lines = new Vector();
				}

				if (endIndex==-1){ //its true on last pass to exit
					return;
				}
				// A tag line "[name]" opens a section; repeating a name replaces the earlier
				// section in the table.
				currentSection = line.substring(1, line.length()-1);
				lines = new Vector();
			} else if (currentSection != null && line != null) {
				// Lines before the first tag are dropped because currentSection is still null.
				if (!ignoreEmpties || line.trim().length() > 0)
				lines.addElement(line);
			}

			startIndex = endIndex + 1; 
		}
	}

	public final String readTextFile(String filename)
			throws IOException
	{
		byte[] buffer = readResourceBytes(filename); 
		if (buffer == null)
			throw new IOException("resource not found: " + filename);
		final int length = buffer.length ;

		char[] outBuffer = new char[length];
		int out = 0;
		int in = 0;

		while(in < length)
		{
			int a = buffer[in]&0xff;

			// The top four bits pick the UTF-8 sequence length: 0 to 7 one byte, 12 or 13 two
			// bytes, 14 three bytes; four-byte sequences and stray continuation bytes fall to
			// default.
			switch( a >> 4 )
			{
				case 0:case 1:case 2:case 3:case 4: case 5:case 6:case 7:
					in++;
					outBuffer[out++] = (char) a;
					continue;
				case 12: case 13:
				{
					int b;

					in += 2;
					if( in > length)
					{
						// On malformed input the whole buffer is returned decoded with the
						// platform default charset and the leading skip below does not apply.
						return new String( buffer , 0 , length ); // bad input
					}

					if( ((b= buffer[ in - 1  ]&0xff)&0xc0) != 0x80 )
					{
						return new String(  buffer , 0 , length ); // bad input
					}

					// Example: bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
					outBuffer[out++] = (char) (((a&0x1f) << 6) | (b&0x3f));
					continue;
				}
				case 14:
				{
					int b;

					in += 3;
					if(in > length)
					{
						return new String( buffer , 0 , length ); // bad input
					}

					if( ((b=buffer[in-2]&0xff)&0xC0) != 0x80)
					{
						return  new String(  buffer , 0 , length );// bad input
					}

					int c = buffer[in-1]&0xff;
					if( (c&0xC0) != 0x80)
					{
						return  new String(  buffer , 0 , length );// bad input
					}

					outBuffer[out++] =(char)(((a&0xf)<<12)|
							((b&0x3f)<<6)|
							((c&0x3f)<< 0) );
					continue;
				}
				default:
					// bad input
					return  new String(  buffer , 0 , length );
			}			
		}

		// Skip anything before the first '[' (such as a byte order mark).
		int p = 0;
		boolean checking = true;
		while (checking)
		{
			if (p >= out) // if we reached the end of the file and found nothing, the result is empty
			{
				checking = false;
			}
			else if (outBuffer[p] == '[')
			{
				checking = false;
			}
			else
			{
				++p;
			}
		}
		
		// If no '[' exists p equals out, giving an empty string and so no sections.
		return new String(outBuffer, p, out - p);
	}

	/** Attempts to read a resource, and returns the array of bytes within. Any resource
	 * errors are ignored. conforms to convention MIDlet.getResourceAsStream for storing resources, but
	 * assumes the resource file is in the folder given at construction, /b by default.
	 * @param fName The file to grab.
	 * @return The byte[] for the provided resource if successful loaded, otherwise null.
	 */
	public final byte[] readResourceBytes( String fName )
	{
		ByteArrayOutputStream output=null;
		InputStream input=null;
		byte[] buffer = null;
		try {
			input = WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), // mimicking J2ME method
					( fName.startsWith("/") ? folder //absolute path
							: folder + "/" ) + fName ); //non-absolute path

			if( input != null ) // if we successfully opened a stream
			{
				output = new ByteArrayOutputStream();

				// Reads one byte per call; any exception leaves buffer null, which readTextFile
				// reports as not found.
				for( int i = input.read(); i >= 0; i = input.read() )
					output.write( i );

				buffer = output.toByteArray();

			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			try {
				if( input != null )
					input.close();
			}
			catch( Exception net ) {}
			try {
				if( output != null )
					output.close();
			}
			catch( Exception net ){ }


		}
		return buffer;
	}

	public final String[] getSection(String section)
	{
		try {
			// A missing key yields a one-element placeholder array, never null.
			if( sections.get(section) == null )
				return new String[] { "null: " + section };
			else
				return (String[]) sections.get(section);
		}
		catch( Exception np ) {
			return new String[] { "error: " + section };
		}

	}
}
