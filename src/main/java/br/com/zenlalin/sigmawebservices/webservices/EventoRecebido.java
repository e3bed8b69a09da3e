package br.com.zenlalin.sigmawebservices.webservices;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for eventoRecebido complex type: the event sent to the Sigma receptor.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * <complexType name="eventoRecebido">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="auxiliar" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="codigo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="data" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         <element name="descricaoReceptora" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="empresa" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="idCentral" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="particao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="protocolo" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *         <element name="tipoIntegracao" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "eventoRecebido", propOrder = {
    "auxiliar",
    "codigo",
    "data",
    "descricaoReceptora",
    "empresa",
    "idCentral",
    "particao",
    "protocolo",
    "tipoIntegracao"
})
public class EventoRecebido {

    // Elements are written in propOrder order, not field order. A null String field leaves its
    // element out of the message.
    protected String auxiliar;
    protected String codigo;
    // Sent as xs:dateTime. Null leaves the element out.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar data;
    protected String descricaoReceptora;
    // Primitive, so the element is always sent, as the schema requires. A value never set goes out
    // as 0.
    protected long empresa;
    protected String idCentral;
    protected String particao;
    // This is xs:byte, so the range is -128..127. A larger int cast to byte wraps around: (byte)
    // 200 is -56.
    protected byte protocolo;
    protected byte tipoIntegracao;

    public String getAuxiliar() {
        return auxiliar;
    }

    public void setAuxiliar(String value) {
        this.auxiliar = value;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String value) {
        this.codigo = value;
    }

    public XMLGregorianCalendar getData() {
        return data;
    }

    public void setData(XMLGregorianCalendar value) {
        this.data = value;
    }

    public String getDescricaoReceptora() {
        return descricaoReceptora;
    }

    public void setDescricaoReceptora(String value) {
        this.descricaoReceptora = value;
    }

    public long getEmpresa() {
        return empresa;
    }

    public void setEmpresa(long value) {
        this.empresa = value;
    }

    public String getIdCentral() {
        return idCentral;
    }

    public void setIdCentral(String value) {
        this.idCentral = value;
    }

    public String getParticao() {
        return particao;
    }

    public void setParticao(String value) {
        this.particao = value;
    }

    public byte getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(byte value) {
        this.protocolo = value;
    }

    public byte getTipoIntegracao() {
        return tipoIntegracao;
    }

    public void setTipoIntegracao(byte value) {
        this.tipoIntegracao = value;
    }

    /**
     * All fields on one line, for the request log.
     */
    @Override
    public String toString() {
        // The date prints in XMLGregorianCalendar's XML text form. Null fields print as "null".
        return "EventoRecebido [auxiliar=" + auxiliar + ", codigo=" + codigo + ", data=" + data
            + ", descricaoReceptora=" + descricaoReceptora + ", empresa=" + empresa + ", idCentral=" + idCentral
            + ", particao=" + particao + ", protocolo=" + protocolo + ", tipoIntegracao=" + tipoIntegracao + "]";
    }

}
