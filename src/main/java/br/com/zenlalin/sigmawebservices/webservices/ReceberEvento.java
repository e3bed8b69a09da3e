package br.com.zenlalin.sigmawebservices.webservices;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for receberEvento complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * <complexType name="receberEvento">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="evento" type="{http://webServices.sigmaWebServices.zenlalin.com.br/}eventoRecebido" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "receberEvento", propOrder = {
    "evento"
})
public class ReceberEvento {

    // Left null when the request carries no evento element, since the schema allows minOccurs 0;
    // callers must handle a missing event.
    protected EventoRecebido evento;

    /**
     * Gets the value of the evento property.
     * 
     * @return   possible object is
     *     {@link EventoRecebido }
     *     
     */
    public EventoRecebido getEvento() {
        return evento;
    }

    /**
     * Sets the value of the evento property.
     * 
     * @param value   allowed object is
     *     {@link EventoRecebido }
     *     
     */
    public void setEvento(EventoRecebido value) {
        // Accepts null, which marshals as an omitted evento element rather than an empty one.
        this.evento = value;
    }

}
