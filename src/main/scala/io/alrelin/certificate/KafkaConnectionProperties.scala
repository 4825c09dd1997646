/*
 * Turns a choice of server-certificate check and client-certificate auth into a Kafka client
 * property map. Every server-check case sets the engine factory class to AlrelinSslEngineFactory,
 * while the client-auth case adds keystore entries only when a certificate is given. PEM text is
 * wrapped in Kafka's Password type.
 */
package io.alrelin.certificate

import org.apache.kafka.common.config.types.Password
import org.apache.kafka.common.security.auth.SecurityProtocol

object KafkaConnectionProperties {

  sealed trait ServerCertificateCheck
  object ServerCertificateCheck {

    /** Ignore any certification presented by the server
      */
    case object IgnoreUntrustedCertificate                   extends ServerCertificateCheck
    final case class CheckChain(certs: List[PemCertificate]) extends ServerCertificateCheck
  }

  sealed trait ClientCertificateAuth
  object ClientCertificateAuth {
    case object NoAuth extends ClientCertificateAuth

    final case class CertAuth(
        accessCert: PemCertificate,
        accessKey: PemCertificate
    ) extends ClientCertificateAuth

  }

  def forCertificates(
      serverCheck: ServerCertificateCheck,
      clientAuth: ClientCertificateAuth
  ): Map[String, AnyRef] = {

    val serverCheckProperties = serverCheck match {
      case ServerCertificateCheck.IgnoreUntrustedCertificate =>
        Map(
          "ssl.engine.factory.class"             -> classOf[AlrelinSslEngineFactory].getCanonicalName,
          "alrelin.ssl.ignoreUntrustedAuthority" -> "true"
        )
      case ServerCertificateCheck.CheckChain(certs) =>
        certs match {
          // An empty chain sets only the engine factory, with no PEM truststore entries.
          case List() =>
            Map(
              "ssl.engine.factory.class" -> classOf[AlrelinSslEngineFactory].getCanonicalName
            )
          case nonEmpty =>
            Map(
              "ssl.engine.factory.class"    -> classOf[AlrelinSslEngineFactory].getCanonicalName,
              "ssl.truststore.type"         -> "PEM",
              "ssl.truststore.certificates" -> new Password(nonEmpty.map(_.value).mkString("\n"))
            )
        }
    }

    val clientAuthProperties =
      clientAuth match {
        case ClientCertificateAuth.NoAuth => Map.empty[String, String]
        case ClientCertificateAuth.CertAuth(accessCert, accessKey) =>
          // Only certificate auth sets security.protocol to SSL; NoAuth leaves it unset.
          Map(
            "security.protocol"              -> SecurityProtocol.SSL.name,
            "ssl.keystore.type"              -> "PEM",
            "ssl.keystore.certificate.chain" -> new Password(accessCert.value),
            "ssl.keystore.key"               -> new Password(accessKey.value)
          )
      }

    // On a duplicate key the client-auth entry would win, but the two maps' keys never overlap.
    serverCheckProperties ++ clientAuthProperties
  }

}
