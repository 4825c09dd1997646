package io.alrelin.certificate

/** A X509 certificate in PEM format
  *
  * Format is:
  *
  * -----BEGIN CERTIFICATE----- MIIClDCCAX2gAwIBAgIJAKnX...RL45Ao9Mg= -----END CERTIFICATE-----
  */
final case class PemCertificate(value: String) extends AnyVal
