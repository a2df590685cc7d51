package com.brilabex.communications.common.security;

import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelPipeline;
import io.netty.handler.ssl.SslHandler;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs periodic certificate validation on an established SSL connection.
 * It verifies the SNI and endpoint identification settings of the connection
 * and checks that each peer certificate is currently valid, i.e. neither
 * expired nor only valid from a future date.
 */
public class PeriodicCertificateValidation
{
    
    public PeriodicCertificateValidation()
    {
        super();
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(PeriodicCertificateValidation.class);
    
    /**
     * Check to see if it is time to perform certificate validation. When it is,
     * the validation time stamp in the parameters is reset to the current time.
     * 
     * @param params
     *            periodic certificate validation settings and last validation
     *            time stamp
     * 
     * @return boolean returns true if validateCertificates should be called,
     *         else false.
     **/
    public static boolean isItTimeToValidateSSLCertificates(PeriodicCertificateValidationParameters params)
    {
        // This stays false unless validation is enabled, SSL errors are not ignored, and the
        // interval has passed. Only the true path has the side effect of updating the time stamp.
        boolean result = false;
        
        // If ignoreSSLErrors, then skip performing certificate validation.
        if (false == params.getIgnoreSSLErrors())
        {
            if (params.getPeriodicCertificateValidationEnabled())
            {
                long timeElapsed = System.currentTimeMillis() - params.getCertValidationTimeStamp();
                
                // The comparison is strictly greater, so an elapsed time equal to the interval
                // does not yet trigger validation. A time stamp of zero makes the first check due
                // at once for any interval below the current epoch milliseconds.
                if (timeElapsed > params.getPeriodicCertificateValidationInterval())
                {
                    result = true;
                    LOG.debug("Time Elapsed: {} ms is greater than the periodic certificate validation interval: {} ms",
                            timeElapsed,
                            params.getPeriodicCertificateValidationInterval());
                    // The time stamp is reset only when validation is due, so the interval is
                    // measured from the last validation and not from the last check. Example: with
                    // a 60000 ms interval, checks at 30000 ms and 59000 ms return false, and a
                    // check at 61000 ms returns true and restarts the count.
                    params.setCertValidationTimeStamp(System.currentTimeMillis());
                    
                }
                else
                {
                    if (LOG.isTraceEnabled())
                    {
                        LOG.trace("Skipping periodic certificate validation.");
                        LOG.trace("Time Elapsed: {} ms is less than the periodic certificate validation interval: {} ms",
                                timeElapsed,
                                params.getPeriodicCertificateValidationInterval());
                    }
                }
            }
            else if (LOG.isTraceEnabled())
            {
                LOG.trace("Skipping periodic certificate validation because it is disabled.");
            }
        }
        else if (LOG.isTraceEnabled())
        {
            LOG.trace("Skipping periodic certificate validation because SDK is configured to ignoreSSLErrors.");
        }
        return result;
    }
    
    /**
     * Validate the SSL session of the given channel: the SNI server names must
     * be configured, the endpoint identification algorithm must be HTTPS, and
     * every peer certificate must be an X509 certificate that is currently
     * valid.
     * 
     * @param ch
     *            Netty channel to check the SSL session
     * 
     * @throws Exception
     *             if any of the checks fails.
     **/
    
    public static void validateSSLCertificates(Channel ch) throws Exception
    {
        try
        {
            // The cast fails with a ClassCastException if the pipeline is not a
            // DefaultChannelPipeline. That exception is also logged and rethrown below.
            DefaultChannelPipeline pipeline = (DefaultChannelPipeline)ch.pipeline();
            
            // The handler is looked up by the name "client-ssl-handler". If no handler has that
            // name, get returns null and the next line throws a NullPointerException, which is
            // logged and rethrown by the generic catch.
            SslHandler sslHandler = (SslHandler)pipeline.get("client-ssl-handler");
            
            SSLEngine sslEngine = sslHandler.engine();
            
            if (null == sslEngine)
            {
                throw new CertificateException("Failed to get sslEngine.");
            }
            
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            
            if (null == sslParameters)
            {
                throw new CertificateException("Failed to get sslParameters.");
            }
            else
            {
                // Without configured ServerNames the Server Name Indication
                // (SNI) parameter is not set and validation fails.
                List<SNIServerName> serverNames = sslParameters.getServerNames();
                if (null == serverNames || serverNames.isEmpty())
                {
                    throw new CertificateException(
                            "No ServerNames configured for SSL connection Server Name Indication (SNI) parameter.");
                }
                else
                {
                    LOG.debug(
                            "Verified that SSL connection Server Name Indication (SNI) parameter is configured with the following ServerNames: {}",
                            serverNames);
                }
                
                // Objects.equals lets a null algorithm fail the check instead of throwing a
                // NullPointerException, and the comparison is case-sensitive, so "https" in lower
                // case is rejected.
                if (!Objects.equals(sslParameters.getEndpointIdentificationAlgorithm(), "HTTPS"))
                {
                    throw new CertificateException("EndpointIdentificationAlgorithm is not set to HTTPS.");
                }
                else
                {
                    LOG.debug("Verified that SSL connection EndpointIdentificationAlgorithm is set to HTTPS");
                }
                
            }
            
            SSLSession sslSession = sslEngine.getSession();
            if (null == sslSession)
            {
                throw new CertificateException("Failed to get sslSession.");
            }
            else
            {
                
                // getPeerCertificates throws SSLPeerUnverifiedException when the peer has not been
                // verified. That exception is logged separately below.
                Certificate[] certs = sslSession.getPeerCertificates();
                
                if (null == certs || 0 == certs.length)
                {
                    throw new CertificateException("Failed to identify peer, no SSL certificates found.");
                }
                else
                {
                    // The first certificate that is not X509, or that is not currently valid,
                    // stops the loop. Any certificates after it are not checked.
                    for (Certificate cert : certs)
                    {
                        if (cert instanceof X509Certificate)
                        {
                            X509Certificate x509Cert = ((X509Certificate)cert);
                            LOG.info("Validating SSL certificate: {}",
                                    x509Cert.getSubjectX500Principal().getName());
                            
                            LOG.trace("SSL Certificate is: {}", x509Cert.toString());
                            
                            // Check that the certificate is neither expired
                            // nor not yet valid
                            x509Cert.checkValidity();
                            LOG.info("SSL certificate is valid:   {}",
                                    x509Cert.getSubjectX500Principal().getName());
                        }
                        else
                        {
                            throw new CertificateException(
                                    "This certificate is not of type X509. Instead it is of type: "
                                            + cert.getType());
                        }
                    }
                }
            }
        }
        catch (SSLPeerUnverifiedException e)
        {
            LOG.error("Failed to validate SSL certificates. SSL peer's identity has not been verified.", e);
            throw e;
        }
        catch (CertificateExpiredException e)
        {
            LOG.error("Failed to validate SSL certificates. This certificate has expired.", e);
            throw e;
        }
        catch (CertificateNotYetValidException e)
        {
            LOG.error("Failed to validate SSL certificates. This certificate is not yet valid.", e);
            throw e;
        }
        catch (Exception e)
        {
            LOG.error("Failed to validate SSL certificates.", e);
            throw e;
        }
    }
    
}
