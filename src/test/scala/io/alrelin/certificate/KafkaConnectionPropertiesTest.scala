/*
 * Checks which client certificate settings get through a TLS handshake with a local server built
 * from one PEM resource. Each case starts an SSL server socket, points an admin client at it and
 * reads from the accepted connection. The handshake result is whether that read succeeds.
 */
package io.alrelin.certificate

import java.time.Duration
import javax.net.ssl.{SSLException, SSLServerSocket}

import scala.io.Source
import scala.jdk.CollectionConverters._

import org.apache.kafka.clients.admin.{Admin, AdminClientConfig}
import org.apache.kafka.common.security.ssl.DefaultSslEngineFactory
import org.junit.Assert.{assertFalse, assertTrue}
import org.junit.Test

import KafkaConnectionProperties._
import ClientCertificateAuth._
import ServerCertificateCheck._

class KafkaConnectionPropertiesTest {

  private val pem = PemCertificate(Source.fromResource("localhost.pem").mkString)

  /** Whether a Kafka client of these properties gets through the handshake with a server of `pem`
    */
  private def handshake(serverCheck: ServerCertificateCheck, clientAuth: ClientCertificateAuth): Boolean = {
    val server = new DefaultSslEngineFactory
    // The server uses pem both as its own key and as its only trusted authority, so it accepts
    // client certificates issued by pem.
    server.configure(new AdminClientConfig(forCertificates(CheckChain(List(pem)), CertAuth(pem, pem)).asJava).values)
    // Port 0 lets the OS choose a free port, which is then passed to the client as its bootstrap
    // address.
    val socket = server.sslContext.getServerSocketFactory.createServerSocket(0).asInstanceOf[SSLServerSocket]
    socket.setNeedClientAuth(clientAuth != NoAuth)
    val client = Admin.create(
      (forCertificates(serverCheck, clientAuth) ++ Map(
        "bootstrap.servers" -> s"localhost:${socket.getLocalPort}",
        "security.protocol" -> "SSL"
      )).asJava
    )
    // The call is asynchronous and its result is ignored; it only makes the client open a
    // connection.
    client.describeCluster()
    // accept blocks until the client connects, and the first read drives the handshake. A failed
    // handshake throws SSLException and gives false.
    try socket.accept().getInputStream.read() >= 0
    catch { case _: SSLException => false }
    finally { client.close(Duration.ZERO); socket.close() }
  }

  @Test def ignoreUntrustedCertificate(): Unit =
    assertTrue(handshake(IgnoreUntrustedCertificate, NoAuth))

  @Test def checkChain(): Unit = {
    assertTrue(handshake(CheckChain(List(pem)), NoAuth))
    // With an empty chain the client trusts no authority, so it rejects the server's pem
    // certificate.
    assertFalse(handshake(CheckChain(Nil), NoAuth))
  }

  @Test def certAuth(): Unit = {
    assertTrue(handshake(CheckChain(List(pem)), CertAuth(pem, pem)))
    assertTrue(handshake(IgnoreUntrustedCertificate, CertAuth(pem, pem)))
  }
}
