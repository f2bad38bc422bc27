package com.galvonex.qinzaina.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIPInputStream that keeps reading when the body is several gzip members in a row. When one
 * member ends, the bytes the inflater read past its 8-byte trailer are pushed back and, if the
 * stream has more, a new member is started on it.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {

	private MultiMemberGZIPInputStream parent;
	private MultiMemberGZIPInputStream child;
	private int size;

	public MultiMemberGZIPInputStream(InputStream in) throws IOException {
		// The pushback capacity must be at least the inflater buffer size, because up to that many
		// bytes may be unread.
		this(new PushbackInputStream(in, 1024), 1024);
	}

	private MultiMemberGZIPInputStream(PushbackInputStream in, int size) throws IOException {
		super(in, size);
		this.size = size;
	}

	private MultiMemberGZIPInputStream(MultiMemberGZIPInputStream parent) throws IOException {
		super(parent.in, parent.size);
		this.size = parent.size;
		this.parent = parent;
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		if (child != null) {
			// Once a child exists, every read goes to it; the chain grows by one stream per
			// member.
			return child.read(buffer, off, len);
		}
		int n = super.read(buffer, off, len);
		if (n == -1) {
			// 当前成员结束: 把多读的字节(8字节trailer之后的部分)退回, 看后面是否还有成员
			int remaining = inf.getRemaining() - 8;
			if (remaining > 0) {
				((PushbackInputStream) in).unread(buf, this.len - remaining, remaining);
			}
			// Peeks one byte to tell the real end of the stream from another member.
			int b = in.read();
			if (b == -1) {
				return -1;
			}
			((PushbackInputStream) in).unread(b);
			// The child shares the same pushback stream and buffer size.
			child = new MultiMemberGZIPInputStream(this);
			return child.read(buffer, off, len);
		}
		return n;
	}
}
