/*
 * Extends Kafka's default SSL engine factory. After the parent has configured itself, the SSL
 * context is set up again when the config key holds "true". It keeps key managers built from the
 * parent's keystore but uses a trust manager that accepts every certificate chain.
 */
package io.alrelin.certificate

import java.security.cert.X509Certificate
import java.util
import javax.net.ssl.{KeyManagerFactory, TrustManager, X509TrustManager}

import org.apache.kafka.common.security.ssl.DefaultSslEngineFactory

/** Kafka's default SSL engine factory, that trusts any server when `alrelin.ssl.ignoreUntrustedAuthority` is "true"
  */
class AlrelinSslEngineFactory extends DefaultSslEngineFactory {

  override def configure(configs: util.Map[String, _]): Unit = {
    super.configure(configs)
    // The map value is an Object, so the == check only matches the String "true", not a Boolean
    // true.
    if (configs.get("alrelin.ssl.ignoreUntrustedAuthority") == "true") {
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      keys.init(keystore(), null)
      // This replaces the trust managers that super.configure installed in this same context, so
      // it must run after that call.
      sslContext().init(keys.getKeyManagers, Array[TrustManager](trustAll), null)
    }
  }

  private val trustAll = new X509TrustManager {
    def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def getAcceptedIssuers: Array[X509Certificate]                                = Array.empty
  }
}
