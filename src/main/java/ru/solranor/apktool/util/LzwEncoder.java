/*
 * Compresses an array of color-index pixels with variable-width LZW, in the layout GIF uses for
 * image data: a code size byte, then sub-blocks of at most 254 bytes each led by its length, then
 * a zero byte. encodeImage sets the pixel count and calls compress. compress reads pixels one at a
 * time, extends the current prefix through an open-addressed hash table, and writes the prefix's
 * code whenever the extended sequence is new. writeCode packs codes low bit first into accumBuffer
 * and widens them as the dictionary grows, and once 4096 codes are in use a clear code resets the
 * table.
 */
package ru.solranor.apktool.util;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
	
	int maxBits = 12, maxMaxCode = 4096, codeSize, clearCode, eofCode, freeEntry = 0, maxCode,
		initBits, bufferLength, currentAccum = 0, currentBits = 0, hashSize = 5003;
	boolean clearFlag = false;
	
	int[] hashTable = new int[hashSize], codeTable = new int[hashSize], bitMasks = new int[] {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
	
	byte[] accumBuffer = new byte[256];
	
	private int width, curPixel = 0, height, colorDepth;
	
	private byte[] pixels;
	
	private final int EOF = -1;
	
	LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		// The code size is never below 2, so a 1-bit image still starts at 2.
		this.colorDepth = Math.max(2, colorDepth);
	}
	
	void addByte(byte b, OutputStream output) throws IOException {
		accumBuffer[bufferLength++] = b;
		// A block is flushed at 254 bytes, and flushBuffer writes the length byte ahead of the
		// data.
		if (bufferLength >= 254) flushBuffer(output);
	}
	
	void resetEncoder(OutputStream output) throws IOException {
		clearHashTable(hashSize);
		freeEntry = clearCode + 2;
		clearFlag = true;
		writeCode(clearCode, output);
	}
	
	void clearHashTable(int hsize) {
		for (int i = 0; i < hsize; ++i) hashTable[i] = -1;
	}
	
	void compress(int init_bits, OutputStream outs) throws IOException {
		int c, ent;
		int disp;
		int hsize_reg;
		int hshift;
		
		// initial number of bits
		initBits = init_bits;
		
		// Set up the necessary values
		clearFlag = false;
		codeSize = initBits;
		maxCode = maxCode(codeSize);
		
		// For colorDepth 8, initBits is 9, giving clear code 256, end code 257, first free code
		// 258, and 9-bit codes up to 511.
		clearCode = 1 << (init_bits - 1);
		eofCode = clearCode + 1;
		freeEntry = clearCode + 2;
		
		bufferLength = 0;
		ent = readPixel();
		
		hshift = 0;
		// 5003 doubles four times before reaching 65536, so hshift is 4. The index (c << 4) ^ ent
		// then stays below 4096, inside the 5003-slot table.
		for (int fcode = hashSize; fcode < 65536; fcode *= 2) {
			++hshift;
		}
		hshift = 8 - hshift;
		
		hsize_reg = hashSize;
		clearHashTable(hsize_reg);
		
		writeCode(clearCode, outs);
		
		outer_loop: while ((c = readPixel()) != EOF) {
			// The key packs the next pixel above the prefix code, which fits in 12 bits.
			int fcode = (c << maxBits) + ent;
			int i = (c << hshift) ^ ent;
			
			if (hashTable[i] == fcode) {
				ent = codeTable[i];
				continue;
			} else if (hashTable[i] >= 0) {
				// Non-empty slot
				disp = hsize_reg - i;
				if (i == 0) disp = 1;
				do {
					if ((i -= disp) < 0) i += hsize_reg;
					
					if (hashTable[i] == fcode) {
						ent = codeTable[i];
						continue outer_loop;
					}
				} while (hashTable[i] >= 0);
			}
			writeCode(ent, outs);
			ent = c;
			// When all 4096 codes are used, the pair is not stored; a clear code is written and
			// the dictionary starts over.
			if (freeEntry < maxMaxCode) {
				codeTable[i] = freeEntry++; // code -> hashtable
				hashTable[i] = fcode;
			} else resetEncoder(outs);
		}
		// Put out the final code.
		writeCode(ent, outs);
		writeCode(eofCode, outs);
	}
	
	void encodeImage(OutputStream outs) throws IOException {
		// initial code size
		outs.write(colorDepth);
		
		remaining = width * height; // reset navigation variables
		curPixel = 0;
		compress(colorDepth + 1, outs);
		outs.write(0); // write block terminator
	}
	
	void flushBuffer(OutputStream output) throws IOException {
		if (bufferLength > 0) {
			output.write(bufferLength);
			output.write(accumBuffer, 0, bufferLength);
			bufferLength = 0;
		}
	}
	
	final int maxCode(int n_bits) {
		return (1 << n_bits) - 1;
	}
	
	private int remaining;
	
	private int readPixel() {
		if (remaining == 0) return EOF;
		else {
			--remaining;
			return pixels[curPixel++] & 0xff;
		}
	}
	
	void writeCode(int code, OutputStream outs) throws IOException {
		// Keeps only the pending low bits and places the new code above them, so whole bytes go
		// out lowest bits first.
		currentAccum &= bitMasks[currentBits];
		
		if (currentBits > 0) currentAccum |= (code << currentBits);
		else currentAccum = code;
		
		currentBits += codeSize;
		
		while (currentBits >= 8) {
			addByte((byte) (currentAccum & 0xff), outs);
			currentAccum >>= 8;
			currentBits -= 8;
		}
		
		// Codes widen once the next free code no longer fits, for example from 9 to 10 bits when
		// freeEntry passes 511. At 12 bits maxCode becomes 4096, which freeEntry never exceeds, so
		// the width stops growing. resetEncoder sets clearFlag before writing the clear code, so
		// the clear code goes out at the old width and later codes return to initBits.
		if (freeEntry > maxCode || clearFlag) {
			if (clearFlag) {
				maxCode = maxCode(codeSize = initBits);
				clearFlag = false;
			} else {
				++codeSize;
				if (codeSize == maxBits) {
					maxCode = maxMaxCode;
				} else {
					maxCode = maxCode(codeSize);
				}
			}
		}
		
		if (code == eofCode) {
			// At EOF, write the rest of the buffer.
			while (currentBits > 0) {
				addByte((byte) (currentAccum & 0xff), outs);
				currentAccum >>= 8;
				currentBits -= 8;
			}
			
			flushBuffer(outs);
		}
	}
}
