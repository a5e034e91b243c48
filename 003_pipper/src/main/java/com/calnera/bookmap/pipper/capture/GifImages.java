/*
 * Reads, writes and copies animated GIFs within fixed limits on file size, frame count, canvas
 * area, heap use and playback length, and refuses to run on the Swing event thread.
 * hasGifSignature and isAnimated inspect raw bytes, and scanFrames walks the block structure
 * without decoding pixels. GifReader loads the whole file into memory, checks it with scanFrames,
 * then decodes frames with an ImageIO reader onto one ARGB canvas, applying each frame's disposal
 * before the next is drawn. GifWriter writes a palette-reduced frame sequence into a staged temp
 * file, which Staging ties to a hard-link witness and moves into place on finish. appendAnimation
 * copies a whole GIF byte for byte into a destination's folder the same way.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;
import javax.imageio.stream.ImageOutputStreamImpl;
import javax.swing.SwingUtilities;

import org.w3c.dom.Node;

import com.calnera.bookmap.pipper.imageedit.ImageCopies;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;

/** Small GIF reader and writer. */
public final class GifImages {
    /**
     * Frame cap checked by the full scan, by GifReader and by GifWriter.writeFrame.
     */
    public static final int MAX_FRAMES = 300;
    /**
     * Applied to input file size, to the byte count in appendAnimation's copy, and to every write
     * and seek of FileImageOutput.
     */
    public static final long MAX_FILE_BYTES = 32L * 1024 * 1024;
    /**
     * Ceiling on checkMemory's estimate, apart from the heap-based check.
     */
    public static final long MAX_IMAGE_BYTES = 128L * 1024 * 1024;
    /**
     * 1280 × 720 = 921,600 pixels, used both for GIF canvases in the full scan and in checkMemory.
     */
    public static final int MAX_CANVAS_PIXELS = 1280 * 720;
    /**
     * Floor for decoded delays: a declared 0 or 2 centiseconds (0 or 20 ms) plays as 50 ms.
     */
    public static final int MIN_DELAY_MS = 50;
    /**
     * Default FileOps: makes a hard link, which Staging uses as the identity witness for its temp
     * file.
     */
    private static final FileOps LINKER = (link, existing) -> Files.createLink(link, existing);
    private GifImages() {}
    /**
     * Throws on the event thread and when the interrupt flag is set, without clearing the flag;
     * loops call it so long scans and copies stop soon after an interrupt.
     */
    public static void ensureWorker() {
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Image work must run in the background");
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Image work stopped");
    }

    /**
     * Reads up to six bytes in a loop because one read may return fewer; a file shorter than six
     * bytes gives false rather than an error, and only GIF87a or GIF89a headers match.
     */
    public static boolean hasGifSignature(Path path) throws IOException {
        ensureWorker();
        try (InputStream in = Files.newInputStream(path)) {
            byte[] h=new byte[6]; int n=0;
            for (int r; n<6&&(r=in.read(h,n,6-n))>0;) n+=r;
            return n==6&&h[0]=='G'&&h[1]=='I'&&h[2]=='F'&&h[3]=='8'&&(h[4]=='7'||h[4]=='9')&&h[5]=='a';
        }
    }

    /** Whether the file is a GIF with more than one frame. */
    public static boolean isAnimated(Path path) throws IOException {
        ensureWorker();
        // Non-GIF files return false before any size or structure check, so only malformed GIFs
        // raise errors here.
        if (!hasGifSignature(path)) return false;
        long size=Files.size(path);
        if (size<1||size>MAX_FILE_BYTES) throw new IOException("GIF is empty or larger than 32 MB");
        // The quick scan returns as soon as a second image descriptor is seen, so a large
        // animation is not walked to the end.
        return countFrames(path,false)>1;
    }

    /**
     * With complete false only structure is checked; with true all canvas, frame and metadata
     * limits apply.
     */
    private static int countFrames(Path path,boolean complete) throws IOException {
        try (ImageInputStream in=new BoundedFileImageInputStream(path,MAX_FILE_BYTES)){
            return scanFrames(in,complete);
        }
    }

    /**
     * Walks header, color tables, extensions and image descriptors, counting frames; in quick mode
     * it returns 2 at the second frame, otherwise the full count after the trailer.
     */
    private static int scanFrames(ImageInputStream in,boolean complete) throws IOException {
        // GIF multi-byte fields are little-endian; the six skipped bytes are the signature.
        in.setByteOrder(ByteOrder.LITTLE_ENDIAN); skipBytes(in,6);
        int w=in.readUnsignedShort(),h=in.readUnsignedShort(),flags=in.readUnsignedByte();
        // Skips the background color index and pixel aspect ratio bytes of the screen descriptor.
        skipBytes(in,2);
        if (complete&&(w<1||h<1||(long)w*h>MAX_CANVAS_PIXELS)) throw new IOException("GIF canvas is too large");
        // Table size is 3 × 2^(n+1) bytes, since + binds tighter than <<: flags&7 = 7 gives 3 ×
        // 256 = 768 bytes to skip.
        if ((flags&0x80)!=0) skipBytes(in,3L*(1<<(flags&7)+1));
        int frames=0,metadata=0; long metadataBytes=0;
        while(true) {
            // Block types: 0x3B ends the stream, 0x21 starts an extension, 0x2C an image
            // descriptor; anything else is rejected.
            ensureWorker(); int type=in.readUnsignedByte();
            if (type==0x3B) break;
            if (type==0x21) {
                // The extension label is read and ignored; every extension is skipped alike.
                in.readUnsignedByte();
                if (complete&&++metadata>2416) throw new IOException("GIF has too many metadata blocks");
                // Counts the introducer and label bytes plus the sub-block chain, so the 256 KB
                // total covers all extension bytes.
                metadataBytes+=2+skipDataBlocks(in,complete);
                if (complete&&metadataBytes>256*1024) throw new IOException("GIF metadata is too large");
                continue;
            }
            if (type!=0x2C) throw new IOException("GIF container is invalid");
            int left=in.readUnsignedShort(),top=in.readUnsignedShort();
            int fw=in.readUnsignedShort(),fh=in.readUnsignedShort(); flags=in.readUnsignedByte();
            if (complete) {
                // The long casts keep left + width from overflowing; each frame must lie wholly
                // inside the logical screen.
                if (++frames>MAX_FRAMES||fw<1||fh<1||(long)left+fw>w||(long)top+fh>h)
                    throw new IOException("GIF frame area or count is invalid");
            } else if (++frames==2) return frames;
            // Local color table, same size rule as the global one.
            if ((flags&0x80)!=0) skipBytes(in,3L*(1<<(flags&7)+1));
            // Reads the LZW minimum code size byte, then skips the pixel data with the 8 KB
            // per-chain cap off, so large frames pass.
            in.readUnsignedByte(); skipDataBlocks(in,false);
        }
        // A stream whose trailer comes before any image descriptor is rejected; a one-frame GIF in
        // quick mode returns 1 here.
        if (frames==0) throw new IOException("GIF has no frames"); return frames;
    }

    /**
     * A chain is length-prefixed sub-blocks ended by a zero byte; the result counts every length
     * byte and the terminator, e.g. sub-blocks of 11 and 3 bytes give 12 + 4 + 1 = 17.
     */
    private static long skipDataBlocks(ImageInputStream in,boolean complete) throws IOException {
        int length; long bytes=0;
        while((length=in.readUnsignedByte())!=0){ensureWorker();bytes+=length+1;if(complete&&bytes>8192)throw new IOException("GIF metadata block is too large");skipBytes(in,length);}
        if(complete&&bytes+1>8192)throw new IOException("GIF metadata block is too large");
        return bytes+1;
    }
    /**
     * Math.addExact throws ArithmeticException on overflow; a negative count or a target past the
     * stream's length raises EOFException instead of seeking.
     */
    private static void skipBytes(ImageInputStream in,long count) throws IOException {
        long position=Math.addExact(in.getStreamPosition(),count);
        if(count<0||position>in.length())throw new EOFException("Truncated GIF");
        in.seek(position);
    }

    /**
     * Example for a 1280×720 area: 921,600 × 16 + 921,600 × 24 + 8,388,608 = 45,252,608 bytes,
     * under the 128 MB cap; that plus reservedBytes must also be at most half the free heap.
     */
    public static void checkMemory(long pixels,long canvasPixels,long reservedBytes) throws IOException {
        ensureWorker();
        // Limits: at most 4,000,000 area pixels, a canvas no larger than MAX_CANVAS_PIXELS, and no
        // negative reservation.
        if (pixels<1||pixels>4_000_000||canvasPixels<1||canvasPixels>MAX_CANVAS_PIXELS||reservedBytes<0)
            throw new IOException("The selected image area is too large");
        // Rough working-set estimate: per-pixel buffers plus a fixed 8 MB allowance.
        long needed=Math.addExact(Math.multiplyExact(pixels,16),Math.addExact(Math.multiplyExact(canvasPixels,24),8L*1024*1024));
        Runtime runtime=Runtime.getRuntime();
        // Free heap is the maximum heap minus what is now in use, counting memory the JVM has not
        // yet claimed.
        long available=runtime.maxMemory()-(runtime.totalMemory()-runtime.freeMemory());
        if (needed>MAX_IMAGE_BYTES||Math.addExact(needed,reservedBytes)>available/2)
            throw new IOException("Not enough image memory; choose a smaller area or resolution");
    }

    /**
     * One composed frame: a full-canvas snapshot, its delay in milliseconds, and whether it ends
     * the sequence. nextFrame builds a fresh image for each, so the receiver owns and can flush
     * it.
     */
    public static final class Frame2 {
        public final BufferedImage image; public final int delayMs; public final boolean last;
        Frame2(BufferedImage image,int delayMs,boolean last) {this.image=image;this.delayMs=delayMs;this.last=last;}
    }

    /**
     * Decodes a GIF from an in-memory copy one frame per nextFrame call, keeping the composed
     * canvas between calls and looping back to frame 0 after the last. Every call checks that the
     * file on disk still matches the snapshot taken when it was opened.
     */
    public static final class GifReader implements AutoCloseable {
        /**
         * Size, modification time and file key of the resolved path, taken once and compared by
         * checkUnchanged.
         */
        private final Path path; private final Object fileKey; private final long size,lastModified;
        private final ImageInputStream stream; private final ImageReader reader;
        public final int width,height,frameCount,loopCount;
        private final List<FrameInfo> frames=new ArrayList<>();
        /**
         * previousCanvas is the canvas saved before a restoreToPrevious frame is drawn, restored
         * at the next call; index is the next frame to decode; background stays 0 (transparent)
         * when no global table entry matches.
         */
        private BufferedImage canvas,previousCanvas; private int index,background; private boolean closed;

        /**
         * Uses a callback that does nothing.
         */
        public GifReader(Path path,long reservedBytes) throws IOException { this(path,reservedBytes,() -> {}); }

        /** Runs the callback after the frame scan and before an ImageIO reader is looked up. */
        GifReader(Path path,long reservedBytes,Runnable afterStartupMetadata) throws IOException {
            // The real path is what later checks and reads use, while the link test below looks at
            // the path as passed.
            ensureWorker(); this.path=path.toRealPath();
            if(Files.isSymbolicLink(path))throw new IOException("Linked image files are not supported here");
            BasicFileAttributes attributes=Files.readAttributes(this.path,BasicFileAttributes.class);
            fileKey=attributes.fileKey();size=attributes.size();lastModified=attributes.lastModifiedTime().toMillis();
            if(!attributes.isRegularFile()||size<1||size>MAX_FILE_BYTES)throw new IOException("GIF is empty or larger than 32 MB");
            Runtime runtime=Runtime.getRuntime();
            long available=runtime.maxMemory()-(runtime.totalMemory()-runtime.freeMemory());
            // The whole file is kept in memory, so its size plus the caller's reservation must fit
            // in a quarter of free heap.
            if(reservedBytes<0||Math.addExact(size,reservedBytes)>available/4)
                throw new IOException("Not enough image memory to open the GIF");
            // The cast fits in an int because size is at most MAX_FILE_BYTES.
            byte[] data=new byte[(int)size];
            try(InputStream in=Files.newInputStream(this.path)){
                int offset=0;
                // Reads until the buffer is full or the stream ends; a short file, or one with
                // bytes left after the buffer, means it changed since the attributes were read.
                for(;offset<data.length;){
                    int read=in.read(data,offset,data.length-offset);
                    if(read<0)break;ensureWorker();if(read>0)offset+=read;
                }
                if(offset!=data.length||in.read()!=-1)throw new IOException("The GIF changed while it was opened");
            }
            checkUnchanged();
            // ImageIO parses the same in-memory bytes that were checked by scanFrames, not the
            // file again.
            ImageInputStream startup=new ByteArrayStream(data); ImageReader opened=null;
            try{
                // The strict scan runs first, so ImageIO never sees a stream that breaks the
                // frame, area or metadata limits.
                int counted=scanFrames(startup,true);
                startup.seek(0);afterStartupMetadata.run();
                checkUnchanged();
                Iterator<ImageReader> it=ImageIO.getImageReaders(startup);
                if(!it.hasNext()) throw new IOException("GIF could not be opened");
                opened=it.next();
                if(!"gif".equalsIgnoreCase(opened.getFormatName())) throw new IOException("This file is not a GIF");
                // seekForwardOnly is false so frames can be read again by index after the
                // wrap-around, and metadata is kept because delays and disposal come from it.
                opened.setInput(startup,false,false);
                IIOMetadata streamMetadata=opened.getStreamMetadata();
                Node root=streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
                Node screen=findChild(root,"LogicalScreenDescriptor");
                // A missing descriptor yields 0 by 0, which checkMemory then rejects as an empty
                // area.
                width=intAttribute(screen,"logicalScreenWidth",0); height=intAttribute(screen,"logicalScreenHeight",0);
                // The canvas counts as both area and canvas pixels, and the encoded bytes held in
                // memory are added to the reservation.
                checkMemory((long)width*height,(long)width*height,Math.addExact(reservedBytes,size));
                frameCount=counted;
                // The count comes from the scan above, not from ImageIO.
                if(frameCount<1||frameCount>MAX_FRAMES) throw new IOException("GIF has too many frames");
                Node global=findChild(root,"GlobalColorTable");
                // Without a global table the index is -1 and no entry can match, so the background
                // stays transparent.
                int backgroundIndex=intAttribute(global,"backgroundColorIndex",-1);
                for(Node n=global==null?null:global.getFirstChild(); n!=null; n=n.getNextSibling())
                    if(intAttribute(n,"index",-2)==backgroundIndex)
                        background=0xff000000|intAttribute(n,"red",0)<<16|intAttribute(n,"green",0)<<8|intAttribute(n,"blue",0);
                // One play is assumed unless a NETSCAPE extension says otherwise.
                long total=0; int loops=1;
                for(int i=0;i<frameCount;i++){ensureWorker(); IIOMetadata meta=opened.getImageMetadata(i);
                    Node tree=meta.getAsTree("javax_imageio_gif_image_1.0");
                    Node dim=findChild(tree,"ImageDescriptor"); Node control=findChild(tree,"GraphicControlExtension");
                    FrameInfo info=new FrameInfo(); info.left=intAttribute(dim,"imageLeftPosition",0); info.top=intAttribute(dim,"imageTopPosition",0);
                    // Frame size comes from the reader and position from the descriptor; any frame
                    // outside the canvas is refused.
                    info.width=opened.getWidth(i);info.height=opened.getHeight(i); if(info.left<0||info.top<0||info.width<1||info.height<1||(long)info.left+info.width>width||(long)info.top+info.height>height)throw new IOException("GIF frame area is invalid");
                    // GIF delay units are centiseconds.
                    info.delayMs=Math.max(MIN_DELAY_MS,Math.min(10_000,Math.multiplyExact(intAttribute(control,"delayTime",10),10))); total+=info.delayMs;
                    if(total>60_000)throw new IOException("GIF playback duration is too long");
                    // A missing disposal method counts as none; only the four names below are
                    // accepted.
                    info.disposal=attribute(control,"disposalMethod","none");
                    if(!List.of("none","doNotDispose","restoreToBackgroundColor","restoreToPrevious").contains(info.disposal))
                        throw new IOException("GIF frame disposal is unsupported");
                    // Fill used when this frame is cleared to background: transparent when its
                    // transparent index equals the background index, otherwise the background
                    // color.
                    info.color="TRUE".equalsIgnoreCase(attribute(control,"transparentColorFlag","FALSE"))
                            &&intAttribute(control,"transparentColorIndex",-2)==backgroundIndex?0:background; frames.add(info);
                    Node exts=findChild(tree,"ApplicationExtensions");
                    for(Node n=exts==null?null:exts.getFirstChild(); n!=null; n=n.getNextSibling())
                        if("NETSCAPE".equals(attribute(n,"applicationID","")) && n instanceof IIOMetadataNode node){
                            Object o=node.getUserObject();
                            // The user object is sub-block id 1 and a little-endian 16-bit count;
                            // 0 stays 0, otherwise one is added, so 2 becomes 3. A later frame's
                            // extension overrides an earlier one.
                            if(o instanceof byte[] b&&b.length==3&&b[0]==1){int declared=(b[1]&0xff)|(b[2]&0xff)<<8;loops=declared==0?0:declared+1;}
                        }
                }
                // The canvas covers the whole logical screen and starts filled with frame 0's
                // restore color.
                loopCount=loops;canvas=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
                fillRect(canvas,new Rectangle(0,0,width,height),frames.get(0).color);
                // Reader and stream are stored last, so any failure before this point reaches the
                // catch, which disposes them.
                this.reader=opened; this.stream=startup;
            } catch(Throwable problem){try{if(opened!=null)opened.dispose();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}
                try{startup.close();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}throw problem;}
        }

        /**
         * Also fails once the reader is closed, so nextFrame cannot run after close.
         */
        public void checkUnchanged() throws IOException {
            if(closed)throw new IOException("GIF is closed");
            BasicFileAttributes now=Files.readAttributes(path,BasicFileAttributes.class);
            if(now.size()!=size||now.lastModifiedTime().toMillis()!=lastModified||!java.util.Objects.equals(now.fileKey(),fileKey))
                throw new IOException("The GIF changed; open it again");
        }

        /**
         * After the last frame the index wraps to 0 and the canvas is refilled, so playback
         * repeats with no reopen.
         */
        public Frame2 nextFrame() throws IOException {
            ensureWorker(); checkUnchanged(); if(index>=frameCount){index=0;fillRect(canvas,new Rectangle(0,0,width,height),frames.get(0).color);}
            // The previous frame's disposal is applied now, just before the next frame is drawn
            // over it.
            if(index>0){FrameInfo prev=frames.get(index-1);
                if(prev.disposal.equals("restoreToBackgroundColor"))fillRect(canvas,new Rectangle(prev.left,prev.top,prev.width,prev.height),prev.color);
                // The Src composite copies alpha too, so the saved canvas replaces the current one
                // exactly.
                if(prev.disposal.equals("restoreToPrevious")&&previousCanvas!=null){Graphics2D g=canvas.createGraphics();try{g.setComposite(AlphaComposite.Src);g.drawImage(previousCanvas,0,0,null);}finally{g.dispose();}}
            }
            FrameInfo info=frames.get(index);
            // The old snapshot is released only after it has been restored above, and a new one is
            // taken only when this frame will need it on the next call.
            if(previousCanvas!=null){previousCanvas.flush();previousCanvas=null;}
            if(info.disposal.equals("restoreToPrevious")) previousCanvas=copyImage(canvas);
            // The decoded frame is drawn at its offset with the default composite, so its
            // transparent pixels leave the canvas below visible.
            BufferedImage raster=reader.read(index);
            try{Graphics2D g=canvas.createGraphics();try{g.drawImage(raster,info.left,info.top,null);}finally{g.dispose();}}finally{raster.flush();}
            // A copy is returned because the canvas keeps changing on later calls; last is true
            // when this frame was the final one.
            checkUnchanged(); index++; return new Frame2(copyImage(canvas),info.delayMs,index==frameCount);
        }

        /** The encoded bytes plus the canvas copies currently held. */
        public long estimatedBytes(){return closed?0:Math.addExact(size,(long)width*height*4L*(previousCanvas==null?1:2));}
        /**
         * Repeat calls do nothing; nested finally blocks close the stream and flush both images
         * even if disposing the reader throws.
         */
        @Override public void close() throws IOException {
            if(closed)return;closed=true;
            try{reader.dispose();}finally{try{stream.close();}finally{if(canvas!=null)canvas.flush();if(previousCanvas!=null)previousCanvas.flush();}}
        }
    }

    /**
     * Image input over a byte array, using the position and bit offset fields of
     * ImageInputStreamImpl.
     */
    private static final class ByteArrayStream extends ImageInputStreamImpl {
        private byte[] data;ByteArrayStream(byte[] data){this.data=data;}
        @Override public int read() throws IOException{checkClosed();bitOffset=0;if(streamPos>=data.length)return -1;return data[(int)streamPos++]&0xff;}
        /**
         * Returns -1 only at the end of the data and 0 for a zero-length request.
         */
        @Override public int read(byte[] b,int off,int len) throws IOException{checkClosed();Objects.checkFromIndexSize(off,len,b.length);bitOffset=0;if(len==0)return 0;if(streamPos>=data.length)return -1;int n=(int)Math.min(len,data.length-streamPos);System.arraycopy(data,(int)streamPos,b,off,n);streamPos+=n;return n;}
        /**
         * Seeking to exactly the data length is allowed and leaves the stream at its end;
         * positions before the flushed mark are refused.
         */
        @Override public void seek(long pos) throws IOException{checkClosed();if(pos<flushedPos||pos>data.length)throw new IOException("GIF position is invalid");streamPos=pos;bitOffset=0;}
        /**
         * Reports 0 once closed, since close drops the array.
         */
        @Override public long length(){return data==null?0:data.length;}
        @Override public void close() throws IOException{try{super.close();}finally{data=null;}}
    }

    /**
     * Layout, delay, disposal name and restore color of one frame, read once at open time.
     */
    private static final class FrameInfo { int left,top,width,height,delayMs,color; String disposal; }

    /**
     * Writes frames in order to a staged file beside the target and moves it into place on finish;
     * closing without finish deletes the staged file. An edit session on the target path is held
     * from construction until finish or close.
     */
    public static final class GifWriter implements AutoCloseable {
        public final Path path; public final Path stagedPath; private final FileImageOutput output;
        private final ImageWriter writer; private final Staging staging; private final ImageEditStore.EditSession lock;
        /**
         * finished is set by finish or close and stops further writes; committed becomes true only
         * after the move succeeds.
         */
        private int frameCount; private boolean finished; private boolean committed;

        public GifWriter(Path path) throws IOException {
            // Takes the first GIF writer ImageIO offers.
            this(path,()->{Iterator<ImageWriter> it=ImageIO.getImageWritersByFormatName("gif");if(!it.hasNext())throw new IllegalStateException("GIF writer is unavailable");return it.next();},LINKER);
        }

        GifWriter(Path path,Supplier<ImageWriter> writerFactory) throws IOException {
            this(path,writerFactory,LINKER);
        }

        /**
         * The session must be held before any file is made; a null session means another holder or
         * name conflict, and the constructor fails.
         */
        GifWriter(Path path,Supplier<ImageWriter> writerFactory,FileOps ops) throws IOException {
            ensureWorker(); this.path=path.toAbsolutePath().normalize();
            lock=ImageEditStore.acquireSession(this.path,false);
            if(lock==null)throw new IOException("The GIF name is occupied or busy");
            Staging stage=null; FileImageOutput opened=null; ImageWriter created=null;
            try{
                // The staged file lives in the target's parent so the final move stays in one
                // folder.
                stage=new Staging(this.path.getParent(),".replay-gif-",ops);opened=new FileImageOutput(stage.staging);
                // The staging identity is checked again around writer creation, so a file swapped
                // in between is caught before any bytes go out.
                stage.verifyUnchanged();created=java.util.Objects.requireNonNull(writerFactory.get(),"GIF writer is unavailable");
                // No stream metadata is passed, so the writer uses its own defaults for the
                // header.
                stage.verifyUnchanged();created.setOutput(opened);created.prepareWriteSequence(null);
                staging=stage;stagedPath=stage.staging;output=opened;writer=created;
            }catch(Throwable problem){
                try{if(created!=null)created.dispose();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}
                try{if(opened!=null)opened.close();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}
                try{if(stage!=null)stage.close();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}
                try{lock.close();}catch(Throwable cleanup){problem.addSuppressed(cleanup);}
                throw problem;
            }
        }

        /**
         * Returns the witness link path, not the staged file.
         */
        Path stagingPath(){return staging.identity;}

        public void writeFrame(BufferedImage image,int delayMs) throws IOException {
            ensureWorker();staging.verifyUnchanged();if(finished||frameCount>=MAX_FRAMES)throw new IOException("GIF frame limit reached");
            // Area and canvas are both the image size with no extra reservation; the image is
            // reduced to at most 256 colors before encoding.
            checkMemory((long)image.getWidth()*image.getHeight(),(long)image.getWidth()*image.getHeight(),0);BufferedImage indexed=quantize(image);
            try{
                IIOMetadata meta=writer.getDefaultImageMetadata(new ImageTypeSpecifier(indexed),writer.getDefaultWriteParam());
                IIOMetadataNode root=(IIOMetadataNode)meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode ext=(IIOMetadataNode)findChild(root,"GraphicControlExtension");
                if(ext==null){ext=new IIOMetadataNode("GraphicControlExtension");root.appendChild(ext);}
                // Each frame is full-size and left in place, with no transparency, so the viewer
                // just overlays it.
                ext.setAttribute("disposalMethod","doNotDispose");ext.setAttribute("userInputFlag","FALSE");ext.setAttribute("transparentColorFlag","FALSE");ext.setAttribute("transparentColorIndex","0");
                // GIF delay units are centiseconds; round to the nearest one.
                ext.setAttribute("delayTime",Integer.toString(Math.max(1,Math.min(65_535,(delayMs+5)/10)))); meta.setFromTree("javax_imageio_gif_image_1.0",root);
                // The count grows only after the write succeeds, so a failed frame does not count
                // toward the limit.
                writer.writeToSequence(new IIOImage(indexed,null,meta),writer.getDefaultWriteParam());frameCount++;
                staging.verifyUnchanged();
            }finally{indexed.flush();}
        }

        /**
         * Null until the staged file has been moved to its final path.
         */
        public Path result(){return committed?path:null;}

        public Path finish() throws Exception {
            ensureWorker();staging.verifyUnchanged();if(finished||frameCount==0)throw new IOException("No GIF frames were captured");
            // The sequence is ended and the output closed before the move, so the file is complete
            // and no channel stays open on it; finished is set here so close will not dispose
            // again.
            writer.endWriteSequence();output.flush();writer.dispose();output.close();finished=true;
            // An interrupt at this point leaves the file unpublished, and close later deletes it.
            if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("GIF stopped before saving");
            // Once the move succeeds committed is set, so result() reports the path even if the
            // cleanup below fails.
            staging.publish(path);
            committed=true;
            Throwable failure=null;
            // Staging close removes the witness; the session is released even if that fails, and
            // the first failure is thrown with later ones suppressed.
            try{staging.close();}catch(Throwable problem){failure=problem;}
            finally{try{lock.close();}catch(Throwable problem){if(failure==null)failure=problem;else failure.addSuppressed(problem);}}
            if(failure instanceof Error error)throw error;if(failure!=null)throw (Exception)failure; return path;
        }

        /**
         * Without finish the writer and output are shut first; staging close then deletes the
         * unpublished file, and the session is released last in all cases.
         */
        @Override public void close() throws Exception {
            Throwable failure=null;
            try {
                if(!finished){finished=true;try{writer.dispose();}catch(Throwable problem){failure=problem;}try{output.close();}catch(Throwable problem){if(failure==null)failure=problem;else failure.addSuppressed(problem);}}
                try{staging.close();}catch(Throwable problem){if(failure==null)failure=problem;else failure.addSuppressed(problem);}
            } finally {
                try{lock.close();}catch(Throwable problem){if(failure==null)failure=problem;else failure.addSuppressed(problem);}
            }
            if(failure instanceof Error error)throw error;if(failure!=null)throw (Exception)failure;
        }
    }

    /**
     * create makes a link at the first path to the existing second one; delete defaults to
     * Files.delete. Both can be replaced.
     */
    interface FileOps { void create(Path link,Path existing) throws IOException; default void delete(Path path) throws IOException {Files.delete(path);} }

    /**
     * A temp file plus a hard link to it under a random name; comparing the two with isSameFile
     * shows that the file being written or published is still the one created. After publish the
     * checks follow the moved file.
     */
    static final class Staging implements AutoCloseable {
        final Path folder,staging,identity; private final FileOps ops; private Path published; private boolean closed;
        Staging(Path output,String prefix,FileOps ops) throws IOException {
            // Folder is resolved to its real path once, and every later parent check compares
            // against it.
            ensureWorker();this.ops=ops;folder=output.toRealPath();staging=Files.createTempFile(folder,prefix,".part");
            identity=staging.resolveSibling(staging.getFileName()+".identity-"+UUID.randomUUID());
            // If the link cannot be made or checked, both paths stay on disk and the message names
            // them; an Error keeps its type with the note added as suppressed.
            try{ops.create(identity,staging);verifyUnchanged();}
            catch(Exception | Error problem){String gap="GIF staging identity could not be established; files retained at "+staging+" and "+identity;
                if(problem instanceof Error error){problem.addSuppressed(new IOException(gap));throw error;}throw new IOException(gap,problem);}
        }
        /**
         * Reads attributes without following links and requires a plain regular file whose real
         * path equals its normalized path, directly inside the staging folder.
         */
        private void checkPath(Path file) throws IOException {
            BasicFileAttributes attributes=Files.readAttributes(file,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);
            if(!attributes.isRegularFile()||attributes.isSymbolicLink()||attributes.isOther()||!file.toRealPath().equals(file.toAbsolutePath().normalize())||!file.getParent().toRealPath().equals(folder))
                throw new IOException("Uncertain GIF staging was retained at "+staging+" and "+identity);
        }
        void verifyUnchanged() throws IOException {ensureWorker();checkIdentity();}
        /**
         * Rejects a witness path equal to the active one or not the same file; any failure is
         * rewrapped with both paths for follow-up.
         */
        private void checkIdentity() throws IOException {
            Path active=published==null?staging:published;
            try{checkPath(active);checkPath(identity);if(active.equals(identity)||!Files.isSameFile(active,identity))throw new IOException("GIF staging identity changed");}
            catch(IOException problem){throw new IOException("Uncertain GIF staging was retained at "+active+" and "+identity,problem);}
        }
        /**
         * The destination's parent must resolve to the staging folder, so the move is a rename
         * within one directory; with no copy options Files.move fails if the destination exists.
         */
        void publish(Path destination) throws IOException {
            verifyUnchanged();Path safe=destination.toAbsolutePath().normalize();if(!safe.getParent().toRealPath().equals(folder))throw new IOException("GIF publication folder changed; staging retained at "+staging);
            Files.move(staging,safe);published=folder.resolve(safe.getFileName());
        }
        /**
         * Uses checkIdentity directly instead of verifyUnchanged, so cleanup still runs on an
         * interrupted thread; closed is set first, so a second call does nothing even after a
         * failure.
         */
        @Override public void close() throws IOException {
            if(SwingUtilities.isEventDispatchThread())throw new IllegalStateException("GIF cleanup belongs on the image worker");
            if(closed)return;closed=true;checkIdentity();
            // The staged file is deleted only if it was never published; the witness is removed
            // either way.
            if(published==null){try{Files.delete(staging);}catch(IOException problem){throw new IOException("GIF staging cleanup needs attention at "+staging+" and "+identity,problem);}}
            try{ops.delete(identity);}
            catch(IOException problem){throw new IOException((published==null?"":"GIF was saved at "+published+"; ")+"GIF identity witness was retained at "+identity,problem);}
        }
    }

    /**
     * Seekable image output on a channel opened without following links, with every write and seek
     * kept within MAX_FILE_BYTES.
     */
    static final class FileImageOutput extends ImageOutputStreamImpl {
        private final SeekableByteChannel channel;
        FileImageOutput(Path path) throws IOException {channel=Files.newByteChannel(path,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);}
        @Override public int read() throws IOException {byte[] one=new byte[1];return read(one,0,1)<0?-1:one[0]&0xff;}
        /**
         * The channel is positioned from streamPos on each call because ImageOutputStreamImpl
         * tracks the position itself.
         */
        @Override public int read(byte[] b,int off,int len) throws IOException {checkClosed();bitOffset=0;channel.position(streamPos);int n=channel.read(ByteBuffer.wrap(b,off,len));if(n>0)streamPos+=n;return n;}
        @Override public void write(int value) throws IOException {write(new byte[]{(byte)value},0,1);}
        @Override public void write(byte[] b,int off,int len) throws IOException {
            // Comparing against MAX_FILE_BYTES - len keeps streamPos + len from overflowing.
            checkClosed(); if(len<0||streamPos>MAX_FILE_BYTES-len) throw new IOException("GIF reached its 32 MB limit");
            // Pending bits are written out first, and the loop below repeats because one channel
            // write may take only part of the buffer.
            flushBits();bitOffset=0;channel.position(streamPos);ByteBuffer buffer=ByteBuffer.wrap(b,off,len);
            while(buffer.hasRemaining())channel.write(buffer);streamPos+=len;
        }
        @Override public void seek(long pos) throws IOException {if(pos<0||pos>MAX_FILE_BYTES)throw new IOException("GIF output position is invalid");super.seek(pos);}
        /**
         * The channel closes even if the base close throws.
         */
        @Override public void close() throws IOException {try{super.close();}finally{channel.close();}}
    }

    /**
     * If a sibling named file.pipper-edit exists, an edit copy session is opened, otherwise the
     * source itself; the copy is closed after the append.
     */
    public static boolean appendAnimation(Path selected,Path destination,long selectedReservedBytes) throws IOException {
        ensureWorker();
        try(CaptureManager.EditableImageCopy copy=Files.exists(selected.resolveSibling(selected.getFileName()+".pipper-edit"),LinkOption.NOFOLLOW_LINKS)
                ?ImageCopies.openCopySession(selected,selectedReservedBytes,null):ImageCopies.openSource(selected)){
            return appendAnimation(selected,destination,selectedReservedBytes,copy);
        }
    }

    public static boolean appendAnimation(Path selected,Path destination,long selectedReservedBytes,CaptureManager.EditableImageCopy copy) throws IOException {
        return appendAnimation(selected,destination,selectedReservedBytes,copy,LINKER);
    }

    /**
     * Returns false when the destination session cannot be held and true once the copy is
     * published at the session's image path.
     */
    static boolean appendAnimation(Path selected,Path destination,long selectedReservedBytes,CaptureManager.EditableImageCopy copy,FileOps ops) throws IOException {
        ensureWorker();
        // A missing copy or one that tracks the original is refused before any file is touched.
        if(copy==null||copy.tracksOriginal())throw new IOException("This GIF has saved still-image edits; export those separately before adding its animation");
        // Opening a GifReader runs the full checks on the source and keeps its file snapshot for
        // later checks.
        Staging copied=null;try(GifReader source=new GifReader(selected,selectedReservedBytes)){
            String digest=ImageEditStore.digestFile(selected,MAX_FILE_BYTES);
            try(ImageEditStore.EditSession owner=ImageEditStore.acquireSession(destination,false)){
                if(owner==null)return false;
            // Recorded outside the try so the catch can tell whether the copy was already moved
            // into place.
            Staging staging=copied=new Staging(owner.imagePath.getParent(),".gif-copy-",ops);
            // Closing the staging deletes the copy if it was not published and removes the witness
            // either way.
            try(Staging owned=staging){Path staged=staging.staging;
                try(InputStream in=Files.newInputStream(selected);
                        OutputStream out=Files.newOutputStream(staged,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){
                    staging.verifyUnchanged();byte[] buffer=new byte[8192];long copiedBytes=0;int n;
                    // Copies in 8 KB chunks and stops once the running total passes 32 MB.
                    while((n=in.read(buffer))>=0){ensureWorker();copiedBytes+=n;if(copiedBytes>MAX_FILE_BYTES)throw new IOException("GIF exceeds 32 MB");out.write(buffer,0,n);}
                }
                // The source must match its snapshot and both the current source and the copy must
                // hash to the digest taken before copying.
                source.checkUnchanged(); staging.verifyUnchanged();
                if(!digest.equals(ImageEditStore.digestFile(selected,MAX_FILE_BYTES))
                        ||!digest.equals(ImageEditStore.digestFile(staged,MAX_FILE_BYTES)))
                    throw new IOException("GIF changed while being copied");
                // The first composed frame goes to stage; the callback throws if invoked, and a
                // true result is also refused.
                Frame2 representative=source.nextFrame();try{
                    // The copy is staged with its first frame; it must not come out editable.
                    if(copy.stage(staged,representative.image,()->{throw new IOException("Unexpected editable GIF copy");}))throw new IOException("Unexpected editable GIF copy");
                }finally{representative.image.flush();}
                source.checkUnchanged();
                // The destination folder must be the staging folder, or publish refuses.
                staging.publish(owner.imagePath);
            }
                return true;
            }
        }catch(Exception | Error problem){if(copied!=null&&copied.published!=null){
                String gap="GIF copy was saved at "+copied.published+" but was not linked; cleanup needs attention; staging witness (if retained): "+copied.identity;
                if(problem instanceof Error error){problem.addSuppressed(new IOException(gap));throw error;}throw new IOException(gap,problem);
            }throw problem;}
    }

    /**
     * First direct child with the given node name, or null; a null parent also gives null.
     */
    static Node findChild(Node parent,String name){if(parent==null)return null;for(Node n=parent.getFirstChild();n!=null;n=n.getNextSibling())if(name.equals(n.getNodeName()))return n;return null;}
    /**
     * The fallback applies when the node, its attribute map or the named attribute is missing.
     */
    static String attribute(Node node,String name,String fallback){Node n=node==null||node.getAttributes()==null?null:node.getAttributes().getNamedItem(name);return n==null?fallback:n.getNodeValue();}
    /**
     * The fallback passes through the same parse; text that is not a number becomes an
     * IOException.
     */
    static int intAttribute(Node node,String name,int fallback) throws IOException {try{return Integer.parseInt(attribute(node,name,Integer.toString(fallback)));}catch(NumberFormatException e){throw new IOException("GIF details are invalid",e);}}
    /**
     * Src replaces pixels including alpha, so a color of 0 clears the area to transparent.
     */
    private static void fillRect(BufferedImage image,Rectangle bounds,int argb){Graphics2D g=image.createGraphics();try{g.setComposite(AlphaComposite.Src);g.setColor(new Color(argb,true));g.fill(bounds);}finally{g.dispose();}}
    /**
     * A separate ARGB copy, so later drawing on the source does not change it.
     */
    private static BufferedImage copyImage(BufferedImage source){BufferedImage copy=new BufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_INT_ARGB);Graphics2D g=copy.createGraphics();try{g.setComposite(AlphaComposite.Src);g.drawImage(source,0,0,null);}finally{g.dispose();}return copy;}

    /** Median-cut palette of up to 256 colors over 5-bit RGB buckets, then nearest-color mapping. */
    static BufferedImage quantize(BufferedImage source) {
        // Alpha is read but ignored; only the RGB bits count toward buckets.
        int w=source.getWidth();int h=source.getHeight();int[] pixels=source.getRGB(0,0,w,h,null,0,w);
        int[] counts=new int[32*32*32];long[] red=new long[counts.length],green=new long[counts.length],blue=new long[counts.length];
        // Each pixel falls into a 15-bit bucket of the top five bits per channel: (200,100,50) →
        // 25<<10 | 12<<5 | 6 = 25,990; sums are kept for bucket averages.
        for(int argb:pixels){int r=(argb>>16)&255,g=(argb>>8)&255,b=argb&255,key=((r>>3)<<10)|((g>>3)<<5)|(b>>3);counts[key]++;red[key]+=r;green[key]+=g;blue[key]+=b;}
        // Only occupied buckets take part in the splitting.
        int colors=0;for(int c:counts)if(c>0)colors++;int[] keys=new int[colors];for(int k=0,i=0;k<counts.length;k++)if(counts[k]>0)keys[i++]=k;
        List<int[]> boxes=new ArrayList<>();boxes.add(keys);
        while(boxes.size()<256){int split=-1,axis=0,widest=0;
            // Finds the box and axis with the largest range; shifts 10, 5 and 0 pick red, green
            // and blue, and on ties the first found wins. Boxes of one bucket are never split.
            for(int i=0;i<boxes.size();i++){int[] box=boxes.get(i);if(box.length<2)continue;for(int a=0;a<3;a++){int min=31,max=0,shift=10-5*a;for(int k:box){int v=(k>>shift)&31;min=Math.min(min,v);max=Math.max(max,v);}if(max-min>widest){widest=max-min;split=i;axis=a;}}}
            if(split<0)break;int[] box=boxes.get(split);int shift=10-5*axis;Integer[] values=new Integer[box.length];for(int i=0;i<values.length;i++)values[i]=box[i];
            // Buckets are sorted along that axis and cut where the pixel count first reaches half
            // the box total.
            Arrays.sort(values,(a,b)->Integer.compare((a>>shift)&31,(b>>shift)&31));long total=0;for(int k:box)total+=counts[k];long seen=0;int cut=1;
            // The cut lies between 1 and length - 1, so both halves are non-empty: counts 1, 1, 10
            // give cut 2, splitting {1,1} from {10}.
            for(int i=0;i<values.length-1;i++){seen+=counts[values[i]];cut=i+1;if(seen*2>=total)break;}int[] first=new int[cut],second=new int[values.length-cut];
            for(int i=0;i<values.length;i++)if(i<cut)first[i]=values[i];else second[i-cut]=values[i];boxes.set(split,first);boxes.add(second);
        }
        int paletteSize=boxes.size();byte[] paletteR=new byte[paletteSize],paletteG=new byte[paletteSize],paletteB=new byte[paletteSize];int[][] center=new int[paletteSize][3];
        // Each palette entry is the pixel-weighted mean color of its box.
        for(int i=0;i<paletteSize;i++){long c=0,r=0,g=0,b=0;for(int k:boxes.get(i)){c+=counts[k];r+=red[k];g+=green[k];b+=blue[k];}center[i][0]=(int)(r/c);center[i][1]=(int)(g/c);center[i][2]=(int)(b/c);paletteR[i]=(byte)center[i][0];paletteG[i]=(byte)center[i][1];paletteB[i]=(byte)center[i][2];}
        byte[] colorIndex=new byte[1<<15];
        // Each bucket's mean color maps to the nearest palette entry, with squared differences
        // weighted 2, 4 and 3 for red, green and blue.
        for(int key:keys){int r=(int)(red[key]/counts[key]),g=(int)(green[key]/counts[key]),b=(int)(blue[key]/counts[key]),best=0;long bestDistance=Long.MAX_VALUE;
            for(int i=0;i<paletteSize;i++){long dr=r-center[i][0],dg=g-center[i][1],db=b-center[i][2],distance=2*dr*dr+4*dg*dg+3*db*db;if(distance<bestDistance){bestDistance=distance;best=i;}}
            colorIndex[key]=(byte)best;}
        // A one-color image gets a duplicate second entry, so the palette always has at least two.
        if(paletteSize<2){paletteR=new byte[]{paletteR[0],paletteR[0]};paletteG=new byte[]{paletteG[0],paletteG[0]};paletteB=new byte[]{paletteB[0],paletteB[0]};paletteSize=2;}
        IndexColorModel model=new IndexColorModel(8,paletteSize,paletteR,paletteG,paletteB);
        // The raster's byte array is filled directly, one index per pixel in the same row order as
        // the array read by getRGB.
        BufferedImage indexed=new BufferedImage(w,h,BufferedImage.TYPE_BYTE_INDEXED,model);byte[] data=((DataBufferByte)indexed.getRaster().getDataBuffer()).getData();
        // Each pixel takes the palette index of its bucket, so colors in one bucket map the same.
        for(int i=0;i<pixels.length;i++){int argb=pixels[i];data[i]=colorIndex[(((argb>>16)&255)>>3<<10)|(((argb>>8)&255)>>3<<5)|((argb&255)>>3)];}
        return indexed;
    }
}
