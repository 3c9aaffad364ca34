/*
 * Loads the payroll's bank-payment list from one JDBC query: employees with positive net pay for a
 * company, branch, period and payroll type, optionally filtered by bank, department and cost
 * center. Each row becomes a Linha with a masked CPF, account plus check digit, a short account
 * type and a group key that separates account holders by bank from cash payees. Rows are then
 * filtered by payment mode, sorted by group, chosen order and registration number, and summed into
 * a Resultado. linhas only reads an already loaded Resultado and copies it into a CachedRowSet in
 * the same order.
 */
package erp.pessoal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Dados da relacao bancaria da folha: colaboradores com liquido positivo na
 * competencia/tipo de folha, com banco, agencia, conta e tipo de conta vindos
 * do cadastro do colaborador. Quem nao tem banco e conta cadastrados fica num
 * grupo de pagamento em caixa, ao fim.
 */
public class RelacaoBancaria {

    /** Ordenacao dentro do grupo. */
    public static final String ORD_NOME = "N", ORD_MATRICULA = "M",
            ORD_CONTA = "C", ORD_DEPTO = "D";
    /** Tipo de pagamento. */
    public static final String PAG_TODOS = "T", PAG_BANCO = "B",
            PAG_CAIXA = "C";

    /** Descricao do grupo de quem nao tem conta bancaria. */
    public static final String DESC_CAIXA = "PAGAMENTO EM CAIXA (SEM CONTA BANC\u00c1RIA)";

    /**
     * One employee row. The string fields start as empty strings, and carrega fills most of them
     * through limpa, which never returns null, so the sort and printing code can call compareTo
     * and length on them directly.
     */
    public static class Linha {
        public String grupo;       // chave de agrupamento (banco / caixa)
        public String grupoDesc;   // codigo - nome do banco (ou o do caixa)
        public boolean comConta;
        public int mat;
        public String nome = "", cpf = "", banco = "", agencia = "",
                conta = "", tipoConta = "", depto = "";
        public BigDecimal liquido = BigDecimal.ZERO;
    }

    /**
     * Totals are filled by carrega after filtering and sorting. Each kept row adds to exactly one
     * side, so total equals totalBanco plus totalCaixa and qtdBanco plus qtdCaixa equals the size
     * of linhas.
     */
    public static class Resultado {
        public List<Linha> linhas = new ArrayList<Linha>();
        public BigDecimal total = BigDecimal.ZERO;
        public BigDecimal totalBanco = BigDecimal.ZERO;
        public BigDecimal totalCaixa = BigDecimal.ZERO;
        public int qtdBanco = 0, qtdCaixa = 0;
    }

    /**
     * Turns a SQL NULL into an empty string and trims padding from fixed-width columns.
     */
    private static String limpa(String s) {
        return s == null ? "" : s.trim();
    }

    /** CPF com 11 digitos vira 000.000.000-00; fora isso volta como veio. */
    static String cpfMascara(String cpf) {
        // Keeps only digits. For example, "123.456.789-01" or "12345678901" both give 11 digits
        // and become "123.456.789-01". A 10-digit value is returned trimmed but otherwise
        // unchanged.
        String d = limpa(cpf).replaceAll("[^0-9]", "");
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "."
                    + d.substring(6, 9) + "-" + d.substring(9);
        }
        return limpa(cpf);
    }

    /**
     * A blank codBanco, or a null or zero codDep or codCC, means no filter on that column. A null
     * ordem falls back to name order. Any pagamento other than B or C, including null, keeps every
     * row.
     */
    public static Resultado carrega(Connection con, int codEmp, int codFilial,
                                    String periodo, String tipo, String ordem,
                                    String codBanco, Integer codDep,
                                    Integer codCC, String pagamento)
            throws SQLException {
        Resultado r = new Resultado();
        boolean filtraBanco = codBanco != null && codBanco.trim().length() > 0;
        boolean filtraDep = codDep != null && codDep != 0;
        boolean filtraCC = codCC != null && codCC != 0;

        // The LEFT JOINs keep employees whose bank or department has no matching row; the missing
        // NOMEBANCO or DESCDEP then becomes an empty string through limpa. VLRLIQFOLHA>0 drops
        // zero and negative net pay, so liquido is never null.
        StringBuilder sql = new StringBuilder(
                "SELECT C.MATCOLAB, C.NOMECOLAB, C.CPFCOLAB, C.CODBANCO,"
                + " B.NOMEBANCO, C.AGENCIACOLAB, C.CONTACOLAB, C.DVCONTACOLAB,"
                + " C.TIPOCONTACOLAB, D.DESCDEP, F.VLRLIQFOLHA"
                + " FROM RHFOLHACOLAB F"
                + " JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP"
                + " AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB"
                + " LEFT JOIN FNBANCO B ON B.CODEMP=C.CODEMPBO"
                + " AND B.CODFILIAL=C.CODFILIALBO AND B.CODBANCO=C.CODBANCO"
                + " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP"
                + " AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
                + " WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODO=?"
                + " AND F.TIPOFOLHA=? AND F.VLRLIQFOLHA>0");
        // The optional predicates are appended in the same order in which their parameters are
        // bound below, and the two sequences must stay aligned.
        if (filtraBanco) sql.append(" AND C.CODBANCO=?");
        if (filtraDep) sql.append(" AND C.CODDEP=?");
        if (filtraCC) sql.append(" AND C.CODCC=?");

        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            // Bind index: four fixed parameters, then up to three optional ones, in the order they
            // were appended.
            int i = 1;
            ps.setInt(i++, codEmp);
            ps.setInt(i++, codFilial);
            ps.setString(i++, periodo);
            ps.setString(i++, tipo);
            if (filtraBanco) ps.setString(i++, codBanco.trim());
            if (filtraDep) ps.setInt(i++, codDep);
            if (filtraCC) ps.setInt(i++, codCC);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Linha l = new Linha();
                l.mat = rs.getInt(1);
                l.nome = limpa(rs.getString(2));
                l.cpf = cpfMascara(rs.getString(3));
                l.banco = limpa(rs.getString(4));
                String nomeBanco = limpa(rs.getString(5));
                l.agencia = limpa(rs.getString(6));
                String conta = limpa(rs.getString(7));
                String dv = limpa(rs.getString(8));
                // The check digit is appended only when there is an account number. For example,
                // "12345" with "6" gives "12345-6", while an empty account with a check digit
                // gives "".
                l.conta = conta + (conta.length() > 0 && dv.length() > 0
                        ? "-" + dv : "");
                String tp = limpa(rs.getString(9));
                // Code C gives "CC" and P gives "CP"; any other code, including blank, leaves the
                // type empty.
                l.tipoConta = "C".equals(tp) ? "CC" : ("P".equals(tp) ? "CP"
                        : "");
                l.depto = limpa(rs.getString(10));
                l.liquido = rs.getBigDecimal(11);
                // com conta = banco e conta preenchidos
                l.comConta = l.banco.length() > 0 && conta.length() > 0;
                if (l.comConta) {
                    // "1" antes do banco: grupos com conta primeiro, caixa ao fim
                    l.grupo = "1" + l.banco;
                    l.grupoDesc = l.banco + " - "
                            + (nomeBanco.length() > 0 ? nomeBanco : "BANCO");
                } else {
                    l.grupo = "9";
                    l.grupoDesc = DESC_CAIXA;
                }
                // The payment filter runs after classification. B keeps only account holders, C
                // keeps only cash payees, and any other value keeps everything. Skipped rows are
                // left out of the totals as well.
                if ((PAG_BANCO.equals(pagamento) && !l.comConta)
                        || (PAG_CAIXA.equals(pagamento) && l.comConta)) {
                    continue;
                }
                r.linhas.add(l);
            }
            rs.close();
        } finally {
            ps.close();
        }

        // grupo (bancos, caixa ao fim) + ordenacao escolhida + matricula
        final String ord = ordem == null ? ORD_NOME : ordem;
        // Orders rows by group, then by the chosen order, then by registration number, so equal
        // keys still sort in a fixed order. Agency and account are compared as strings. For
        // example, within agency "0001", account "100-1" sorts before "20-5" because '1' < '2'.
        Collections.sort(r.linhas, new Comparator<Linha>() {
            public int compare(Linha a, Linha b) {
                int c = a.grupo.compareTo(b.grupo);
                if (c != 0) return c;
                if (ORD_MATRICULA.equals(ord)) {
                    c = Integer.valueOf(a.mat).compareTo(Integer.valueOf(b.mat));
                } else if (ORD_CONTA.equals(ord)) {
                    c = a.agencia.compareTo(b.agencia);
                    if (c == 0) c = a.conta.compareTo(b.conta);
                } else if (ORD_DEPTO.equals(ord)) {
                    c = a.depto.compareTo(b.depto);
                    if (c == 0) c = a.nome.compareTo(b.nome);
                } else {
                    c = a.nome.compareTo(b.nome);
                }
                return c != 0 ? c
                        : Integer.valueOf(a.mat).compareTo(Integer.valueOf(b.mat));
            }
        });
        // Adds up only the rows that remain after filtering. Each row goes to the bank side or the
        // cash side according to comConta.
        for (Linha l : r.linhas) {
            r.total = r.total.add(l.liquido);
            if (l.comConta) { r.totalBanco = r.totalBanco.add(l.liquido); r.qtdBanco++; }
            else { r.totalCaixa = r.totalCaixa.add(l.liquido); r.qtdCaixa++; }
        }
        return r;
    }

    /** Linhas do resultado num CachedRowSet, na mesma ordem de r.linhas. */
    public static ResultSet linhas(Resultado r) throws SQLException {
        // Column names and types are matched by position, and that position is the 1-based index
        // used by the update calls below.
        String[] nomes = {"GRUPO", "GRUPODESC", "COMCONTA", "MATCOLAB",
                "NOMECOLAB", "CPF", "BANCO", "AGENCIA", "CONTA", "TIPOCONTA",
                "DEPTO", "LIQUIDO"};
        int[] tipos = {java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
                java.sql.Types.VARCHAR, java.sql.Types.INTEGER,
                java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
                java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
                java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
                java.sql.Types.VARCHAR, java.sql.Types.DECIMAL};
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(nomes.length);
        for (int i = 0; i < nomes.length; i++) {
            md.setColumnName(i + 1, nomes[i]);
            md.setColumnLabel(i + 1, nomes[i]);
            md.setColumnType(i + 1, tipos[i]);
            md.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
            // The single DECIMAL column, LIQUIDO, is declared with 15 digits and 2 decimals.
            if (tipos[i] == java.sql.Types.DECIMAL) {
                md.setPrecision(i + 1, 15);
                md.setScale(i + 1, 2);
            }
        }
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        crs.setMetaData(md);
        // percorre de tras para frente para o rowset ficar na ordem de r.linhas
        for (int k = r.linhas.size() - 1; k >= 0; k--) {
            Linha l = r.linhas.get(k);
            // Each row is built in the insert row, added with insertRow, and the cursor is then
            // returned to the current row before the next insertion.
            crs.moveToInsertRow();
            crs.updateString(1, l.grupo);
            crs.updateString(2, l.grupoDesc);
            crs.updateString(3, l.comConta ? "S" : "N");
            crs.updateInt(4, l.mat);
            crs.updateString(5, l.nome);
            crs.updateString(6, l.cpf);
            crs.updateString(7, l.banco);
            crs.updateString(8, l.agencia);
            crs.updateString(9, l.conta);
            crs.updateString(10, l.tipoConta);
            crs.updateString(11, l.depto);
            crs.updateBigDecimal(12, l.liquido);
            crs.insertRow();
            crs.moveToCurrentRow();
        }
        // Rewinds the cursor so the caller's first next() reaches the first row.
        crs.beforeFirst();
        return crs;
    }
}
