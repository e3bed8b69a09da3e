/**
 * Sets the default XML namespace for the JAXB types in this package to the service's schema
 * namespace.
 */
@XmlSchema(namespace = "http://webServices.sigmaWebServices.zenlalin.com.br/")
package br.com.zenlalin.sigmawebservices.webservices;

import javax.xml.bind.annotation.XmlSchema;
