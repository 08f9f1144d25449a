package com.ixvetro.cert;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AuthenticationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This certificate trust policy accepts certificate paths that
 * terminate with a trusted CA. A certificate is valid if every
 * signature along the path matches and any other requirements
 * are met.
 */
public class TrustedCAPolicy 
	implements CertificateTrustPolicy
{

	public TrustedCAPolicy()
	{
	}


	public TrustedCAPolicy(Vector vec, boolean requireCRLs, boolean requireCAFlag)
	{
		this.setTrustedCAs(vec);
		this.requireCRLs = requireCRLs;
		this.requireCAFlag = requireCAFlag;
	}


	public void addTrustedCA(X509 cert)
	{
		// Keyed by subject name, so a CA with the same subject replaces the earlier one.
		trustedCAMap.put(cert.getSubject(), cert);
	}


	public boolean getRequireCAFlag()
	{
		return requireCAFlag;
	}


	public boolean getRequireCRLs()
	{
		return requireCRLs;
	}

	
	public CertificateVerifier makeCertificateVerifier(Vector certificateVector, Vector crlVector)
	{
		// The verifier is an inner instance, so it reads this policy's flags and trusted CAs when
		// it runs, not when it is made.
		return new TrustedCACertificateVerifier(certificateVector, crlVector);
	}


	public void setRequireCAFlag(boolean requireCAFlag)
	{
		this.requireCAFlag = requireCAFlag;
	}


	public void setRequireCRLs(boolean requireCRLs)
	{
		this.requireCRLs = requireCRLs;
	}


	public void setTrustedCAs(Vector vec)
	{
		// Replaces rather than merges the trusted set; a null vector leaves it empty.
		trustedCAMap.clear();
		if (vec != null)
		{
			int size = vec.size();
			for (int i = 0; i < size; i++)
			{
				X509 cert = (X509)(vec.elementAt(i));
				trustedCAMap.put(cert.getSubject(), cert);
			}
		}
	}


	public Enumeration trustedCAs()
	{
		return trustedCAMap.elements();
	}


	/**
	 *	This inner class implements a certificate verifier based on the
	 * trusted CA policy
	 */
	class TrustedCACertificateVerifier
		implements CertificateVerifier
	{
		TrustedCACertificateVerifier(Vector certificateVector, Vector crlVector)
		{
			// build the internal caches for validating certs and CRLs
			certsByIssuerSerial = new Hashtable();
			certsBySubject = new Hashtable();
			crlsByIssuer = new Hashtable();

			if (certificateVector != null)
			{
				int size = certificateVector.size();
				for (int i = 0; i < size; i++)
				{
					X509 cert = (X509)(certificateVector.elementAt(i));
					// A later certificate with the same issuer-and-serial or subject replaces the
					// earlier one; only one CRL per issuer is kept.
					certsByIssuerSerial.put(new IssuerAndSerialNo(cert), cert);
					certsBySubject.put(cert.getSubject(), cert);
				}
			}

			if (crlVector != null)
			{
				int size = crlVector.size();
				for (int i = 0; i < size; i++)
				{
					CRL crl = (CRL)(crlVector.elementAt(i));
					crlsByIssuer.put(crl.getIssuer(), crl);
				}
			}
		}


		public X509 getValidCertificate(IssuerAndSerialNo isn)
			throws AuthenticationException
		{
			X509 cert = (X509)(certsByIssuerSerial.get(isn));
			if (cert == null)
			{
				// An unknown issuer and serial number gives null rather than an exception.
				return null;
			}
			else if (cert.equals(trustedCAMap.get(cert.getSubject())))
			{
				// A certificate equal to the trusted CA certificate of the same subject is returned
				// without any signature check.
				return cert;
			}
			else
			{
				// gather the list of certs between this cert and the
				// root certificate
				Vector pathVector = new Vector();
				X500Name nextName = null;
				while ((cert != null) && (cert != null))
				{
					X509 temp = (X509)(certsBySubject.get(cert.getIssuer()));
					// Meeting a certificate already on the path means the issuer names loop, for
					// example an untrusted self-signed certificate.
					if ((temp != null) && (pathVector.contains(temp)))
					{
						throw new AuthenticationException(
							"Chain does not terminate with a trusted CA");
					}
					else
					{
						pathVector.addElement(cert);
						nextName = cert.getIssuer();
						cert = (X509)(certsBySubject.get(nextName));
						// The walk stops at the first issuer name found among the trusted CAs;
						// that CA's certificate comes from the trusted map, not from the supplied
						// ones.
						if (trustedCAMap.containsKey(nextName))
						{
							// this is the trusted CA
							break;
						}
						else if (cert == null)
						{
							throw new AuthenticationException(
								"Chain does not terminate with a trusted CA");
						}
					}
				}
	
				// starting at the CA, verify each certificate and chain
				X509 issuer = (X509)trustedCAMap.get(nextName);
				X509 subject = null;
				boolean checkCAFlag = false;
				
				while (pathVector.isEmpty() == false)
				{
					// The path is processed from its last element, the certificate next to the CA,
					// back to the one asked for.
					subject = (X509)(pathVector.lastElement());
					CRL crl = (CRL)(crlsByIssuer.get(issuer.getSubject()));
					// Issuer certificate and CRL are attached before verify(), which relies on
					// them.
					subject.setIssuerCertificate(issuer);
					if (crl != null)
					{
						subject.setIssuerCRL(crl);
					}
					else if (requireCRLs)
					{
						throw new AuthenticationException(
							"CRL not found for certificate");
					}
	
					// check for the CA flag in the extension, if required
					if ((requireCAFlag) && (checkCAFlag))
					{
						BasicConstraintsExtension ext =
							(BasicConstraintsExtension)(issuer.getExtension(PKIX.id_ce_basicConstraints));
						if ((ext == null) || (ext.getCA() == false))
						{
							throw new AuthenticationException(
								"Certificate is not a CA");
						}
					}
					checkCAFlag = true;
					
					if (subject.verify())
					{
						pathVector.removeElementAt(pathVector.size() - 1);
						issuer = subject;
					}
					else
					{
						throw new AuthenticationException(
							"Certificate invalid");
					}
				}
				// After the loop, subject holds the first path element, the certificate that was
				// looked up.
				return subject;
			}
		}

		// hashtables for speeding up certification path processing
		private Hashtable certsByIssuerSerial = null;
		private Hashtable certsBySubject = null;
		private Hashtable crlsByIssuer = null;
	}


	// The policy makes sure that all CRLs are present
	private boolean requireCRLs = false;

	// The policy flag makes sure that an intermediate certificate
	// is a CA
	private boolean requireCAFlag = true;

	private Hashtable trustedCAMap = new Hashtable();
}
