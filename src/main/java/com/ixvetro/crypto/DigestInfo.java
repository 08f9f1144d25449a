/*
 * Pairs a digest algorithm identifier with digest bytes, encoded as an ASN.1 sequence of the
 * identifier followed by an octet string. toSequence builds the encoded sequence lazily and caches
 * it. input replaces both fields and clears the cache so later output reflects the parsed values.
 * Equality compares the algorithm identifier and the digest bytes.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Representation of digest information: a digest algorithm and the digest bits.
 */
public final class DigestInfo implements ASN1Object
{

	private AlgorithmIdentifier digestAlgorithm;
	private byte[] digest;
	/**
	 * Built on the first length or output call; only input clears it, since otherwise the fields
	 * are set only in the constructors.
	 */
	private ASN1Sequence cachedSequence = null;

	public DigestInfo(AlgorithmIdentifier digestAlgorithm, byte[] digest)
	{
		this.digestAlgorithm = digestAlgorithm;
		this.digest = digest;
	}

	public DigestInfo(InputStream gin) throws IOException
	{
		input(gin);
	}

	private ASN1Sequence toSequence()
	{
		ASN1Sequence s;

		if (cachedSequence == null) {
			s = new ASN1Sequence();
			s.addElement(digestAlgorithm);
			s.addElement(new ASN1OctetString(digest));
			cachedSequence = s;
		}
		return cachedSequence;
	}

	private void clearCache()
	{
		cachedSequence = null;
	}

	public boolean equals(AlgorithmIdentifier algID, byte[] digest)
	{
		// Calls equals on the given algID, so a null algID throws NullPointerException.
		return algID.equals(digestAlgorithm)
			 && Utils.areEqual(digest, this.digest);
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof DigestInfo))
			return false;
		DigestInfo di = (DigestInfo) o;
		return equals(di.digestAlgorithm, di.digest);
	}

	/** Return the digest bits. */
	public byte[] getDigest()
	{
		return digest;
	}

	/** Return the algorithm identifier of the digest algorithm. */
	public AlgorithmIdentifier getDigestAlgID()
	{
		return digestAlgorithm;
	}

	public void input(InputStream gin) throws IOException
	{
		ASN1ConstructedInputStream in
		    = new ASN1SequenceInputStream(gin);
		digestAlgorithm = new AlgorithmIdentifier(in);
		// Fields are read in encoding order: the identifier first, then the octet string's bytes.
		digest = ASN1OctetString.inputValue(in);
		in.terminate();
		clearCache();
	}

	public int length()
	{
		return toSequence().length();
	}

	public void output(OutputStream out) throws IOException
	{
		toSequence().output(out);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(digestAlgorithm).append(": ");
		sb.append(Utils.toHexString(digest));
		return sb.toString();
	}
}
