// Stand-in for TEvento of package evEncMDFe of the swconsultoria MDF-e library (same layout as eventoMDFe.TEvento).
package br.com.swconsultoria.mdfe.schema_300.evEncMDFe;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TEventoevEncMDFe")
public class TEvento extends br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento {
}
