// Stand-in for TUf (UF codes) of the swconsultoria MDF-e library, package mdfe.
package br.com.swconsultoria.mdfe.schema_300.mdfe;

public enum TUf { AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO, EX }
