/*
 * Replacement for sun-security-android's x509 classes (no registry here serves it), written from
 * PhoneAdb's calls: they hold values; X509CertImpl.sign makes the real certificate with BouncyCastle.
 */
package android.sun.security.x509

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERGeneralizedTime
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date

class AlgorithmId private constructor(val name: String) {
  companion object {
    /**
     * Any name is accepted here, unlike the real AlgorithmId.get, which throws
     * NoSuchAlgorithmException for a name it does not know.
     */
    fun get(name: String) = AlgorithmId(name)
  }
}

class X500Name(val name: String)

/** SHA-1 of the key's subjectPublicKey bits (RFC 5280, 4.2.1.2, method 1). */
class KeyIdentifier(key: PublicKey) {
  val identifier: ByteArray = JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).keyIdentifier
}

open class CertExtension(val oid: ASN1ObjectIdentifier, val value: ASN1Encodable)

class SubjectKeyIdentifierExtension(id: ByteArray) :
  CertExtension(Extension.subjectKeyIdentifier, SubjectKeyIdentifier(id))

class PrivateKeyUsageExtension(notBefore: Date, notAfter: Date) : CertExtension(
  Extension.privateKeyUsagePeriod,
  DERSequence(
    arrayOf(
      DERTaggedObject(false, 0, DERGeneralizedTime(notBefore)),
      DERTaggedObject(false, 1, DERGeneralizedTime(notAfter)),
    ),
  ),
)

class CertificateExtensions : LinkedHashMap<String, CertExtension>()
class CertificateVersion(val version: Int)
class CertificateSerialNumber(val serial: Int)
class CertificateAlgorithmId(val algorithm: AlgorithmId)
class CertificateSubjectName(val name: X500Name)
class CertificateIssuerName(val name: X500Name)
class CertificateX509Key(val key: PublicKey)
class CertificateValidity(val notBefore: Date, val notAfter: Date)

class X509CertInfo : HashMap<String, Any>() {
  companion object {
    const val VERSION = "version"
    const val SERIAL_NUMBER = "serialNumber"
    const val ALGORITHM_ID = "algorithmID"
    const val SUBJECT = "subject"
    const val KEY = "key"
    const val VALIDITY = "validity"
    const val ISSUER = "issuer"
    const val EXTENSIONS = "extensions"
  }
}

/** An X.509 v3 certificate; usable once [sign] has run. */
class X509CertImpl(private val info: X509CertInfo) : Certificate("X.509") {
  private lateinit var signed: X509Certificate

  fun sign(key: PrivateKey, algorithm: String) {
    val validity = info[X509CertInfo.VALIDITY] as CertificateValidity
    // The VERSION and ALGORITHM_ID entries are never read: the certificate is always built as v3
    // and signed with the algorithm passed to sign, whereas the real class encodes what the info
    // holds.
    val builder = JcaX509v3CertificateBuilder(
      org.bouncycastle.asn1.x500.X500Name((info[X509CertInfo.ISSUER] as CertificateIssuerName).name.name),
      BigInteger.valueOf((info[X509CertInfo.SERIAL_NUMBER] as CertificateSerialNumber).serial.toLong()),
      validity.notBefore,
      validity.notAfter,
      org.bouncycastle.asn1.x500.X500Name((info[X509CertInfo.SUBJECT] as CertificateSubjectName).name.name),
      (info[X509CertInfo.KEY] as CertificateX509Key).key,
    )
    (info[X509CertInfo.EXTENSIONS] as? CertificateExtensions)?.values?.forEach {
      builder.addExtension(it.oid, false, it.value)
    }
    signed = JcaX509CertificateConverter()
      .getCertificate(builder.build(JcaContentSignerBuilder(algorithm).build(key)))
  }

  override fun getEncoded(): ByteArray = signed.encoded
  override fun verify(key: PublicKey) = signed.verify(key)
  override fun verify(key: PublicKey, sigProvider: String) = signed.verify(key, sigProvider)
  override fun toString() = signed.toString()
  override fun getPublicKey(): PublicKey = signed.publicKey
}
