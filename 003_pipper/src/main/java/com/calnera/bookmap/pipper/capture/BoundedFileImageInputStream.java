/*
 * Serves a file's bytes to image decoders through a seekable channel and refuses any file larger
 * than maxBytes. The constructor checks the size once. Every read, seek and length call checks the
 * size again, so a file that grows past the cap after opening fails from then on. The inherited
 * streamPos and bitOffset are kept in step with the channel position.
 */
package com.calnera.bookmap.pipper.capture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import javax.imageio.stream.ImageInputStreamImpl;

final class BoundedFileImageInputStream extends ImageInputStreamImpl {
  private final SeekableByteChannel channel;
  private final long maxBytes;
  /**
   * One-byte buffer, reused so that the single-byte read goes through the bounded bulk read.
   */
  private final byte[] singleByte=new byte[1];

  BoundedFileImageInputStream(Path file,long maxBytes)throws IOException{
    if(maxBytes<=0)throw new IllegalArgumentException("maxBytes must be positive");
    this.maxBytes=maxBytes;
    channel=Files.newByteChannel(file,StandardOpenOption.READ);
    try{
      validateSize();
    }catch(IOException|RuntimeException|Error e){
      // If the size check fails, the open channel is closed before rethrowing. A close failure is
      // attached as suppressed so it does not hide the original error.
      try{
        channel.close();
      }catch(IOException closeFailure){
        e.addSuppressed(closeFailure);
      }
      throw e;
    }
  }

  private long validateSize()throws IOException{
    checkClosed();
    long size=channel.size();
    if(size>maxBytes)throw new IOException("Image exceeds the encoded byte limit");
    return size;
  }

  @Override
  public int read()throws IOException{
    // Masking with 0xFF turns the signed byte into 0 to 255. A negative count becomes -1, meaning
    // end of data.
    return read(singleByte,0,1)<0?-1:singleByte[0]&0xFF;
  }

  @Override
  public int read(byte[] buffer,int offset,int length)throws IOException{
    checkClosed();
    Objects.checkFromIndexSize(offset,length,buffer.length);
    bitOffset=0;
    if(length==0)return 0;
    validateSize();
    if(streamPos>=maxBytes)return -1;
    // Reads stop at the cap even when more data exists. For example, with maxBytes 100 and
    // streamPos 95, a request for 10 bytes asks the channel for at most 5.
    int toRead=(int)Math.min(length,maxBytes-streamPos);
    int read=channel.read(ByteBuffer.wrap(buffer,offset,toRead));
    if(read>0)streamPos+=read;
    return read;
  }

  @Override
  public void seek(long position)throws IOException{
    checkClosed();
    if(position<flushedPos)throw new IndexOutOfBoundsException("position precedes flushed bytes");
    // A seek exactly to maxBytes is allowed, and the next read then returns -1.
    if(position>maxBytes)throw new IOException("Image seek exceeds the encoded byte limit");
    validateSize();
    channel.position(position);
    streamPos=position;
    bitOffset=0;
  }

  @Override
  public long length(){
    try{
      return validateSize();
    }catch(IOException e){
      // -1 is the ImageInputStream value for an unknown length, returned here when the stream is
      // closed or the file is over the cap.
      return -1L;
    }
  }

  @Override
  public void close()throws IOException{
    try{
      super.close();
    }finally{
      // Runs in finally so the channel is closed even when super.close throws.
      channel.close();
    }
  }
}
