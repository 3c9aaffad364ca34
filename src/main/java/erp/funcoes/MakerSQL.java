/*
 * Builds, binds, runs and reads back JDBC prepared statements, either for one table or for raw SQL
 * text passed in. Callers queue column names and values in parallel lists for set fields, WHERE
 * conditions and MATCHING columns. montaStatement generates the SQL when a table name is set and
 * binds each value by its type code. executaStatement then runs it, the typed getters read the
 * current result row, and encerraStatement or close releases it. The SQL builder, statement and
 * result set are shared state, so montaStatement must precede executaStatement, and the getters
 * need an executed SELECT. A second group of methods builds and edits literal INSERT text from a
 * result set row.
 */
package erp.funcoes;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Set;

public class MakerSQL implements AutoCloseable {

	private Connection con;
	/**
	 * Holds caller-supplied SQL in raw mode; in table mode montaStatement clears and regenerates
	 * it on every call.
	 */
	private StringBuilder SQL = new StringBuilder();
	private PreparedStatement ps;
	private ResultSet rs;
	private int tipoTransacao;
	private String nomeTabela;

	/**
	 * Index i of these three lists describes the same column; every add, set and delete touches
	 * all three so they stay the same length, which montaStatement relies on when pairing names
	 * with placeholders.
	 */
	private final ArrayList<String> nomeCampo = new ArrayList<>();
	private final ArrayList<Object> valorCampo = new ArrayList<>();
	private final ArrayList<Integer> tipoCampo = new ArrayList<>();

	/**
	 * Same parallel-list rule for WHERE conditions, but with no duplicate check on add, so a name
	 * may appear more than once.
	 */
	private final ArrayList<String> nomeCampoWhere = new ArrayList<>();
	private final ArrayList<Object> valorCampoWhere = new ArrayList<>();
	private final ArrayList<Integer> tipoCampoWhere = new ArrayList<>();

	/**
	 * Only used by UPDATE_OR_INSERT; these names get no bound values.
	 */
	private final ArrayList<String> nomeCampoMatching = new ArrayList<>();

	/**
	 * Type codes pick the JDBC setter in montaStatement; the ranges 0–5, 6–10 and 11–13 do not
	 * overlap across the three groups of constants.
	 */
	public static final int INTEGER	= 0;
	public static final int STRING	= 1;
	public static final int DECIMAL	= 2;
	public static final int DATE	= 3;
	public static final int TIME	= 4;
	public static final int TIMESTAMP = 5;

	/**
	 * Only SELECT makes executaStatement call executeQuery and keep a result set; encerraStatement
	 * reads the same code to decide whether to close it.
	 */
	public static final int INSERT	= 6;
	public static final int UPDATE	= 7;
	public static final int UPDATE_OR_INSERT = 8;
	public static final int SELECT	= 9;
	public static final int DELETE	= 10;

	/**
	 * Any value other than CASE_UPPER or CASE_LOWER leaves text unchanged in the four-argument
	 * getString.
	 */
	public static final int CASE_NONE	= 11;
	public static final int CASE_UPPER	= 12;
	public static final int CASE_LOWER	= 13;

	public MakerSQL(Connection con, int tipoTransacao, String nomeTabela) {
		this.con = con;
		this.tipoTransacao = tipoTransacao;
		this.nomeTabela = nomeTabela;
		nomeCampo.clear();
		valorCampo.clear();
		tipoCampo.clear();
		nomeCampoWhere.clear();
		tipoCampoWhere.clear();
		valorCampoWhere.clear();
		nomeCampoMatching.clear();
	}

	/**
	 * Raw mode: nomeTabela is null, so montaStatement keeps this text and only binds values, set
	 * values first and WHERE values after, in the order the placeholders appear.
	 */
	public MakerSQL(Connection con, String SQL, int tipoTransacao) {
		this.con = con;
		// The builder is new and empty here, so the delete leaves it empty and the append installs
		// the text as given.
		this.SQL.delete(0, SQL.length());
		this.SQL.append(SQL);
		this.tipoTransacao = tipoTransacao;
		nomeTabela = null;
		nomeCampo.clear();
		valorCampo.clear();
		tipoCampo.clear();
		nomeCampoWhere.clear();
		tipoCampoWhere.clear();
		valorCampoWhere.clear();
		nomeCampoMatching.clear();
	}

	// Campos de alteração
	public void addCampo(String nomeCampo, Object valorCampo) {
		// A name already present is silently ignored and the first value kept, e.g. addCampo("A",
		// 1) then addCampo("A", 2) leaves A bound to 1. A null value infers STRING and binds as a
		// VARCHAR null.
		for(String nome : this.nomeCampo) {
			if (nome != null && nome.equals(nomeCampo)) {
				return;
			}
		}

		this.nomeCampo.add(nomeCampo);
		this.valorCampo.add(valorCampo);
		this.tipoCampo.add(getTipoObjeto(valorCampo));
	}
	
	public void addCampo(String nomeCampo, Object valorCampo, int tipoCampo) {
		for(String nome : this.nomeCampo) {
			if (nome != null && nome.equals(nomeCampo)) {
				return;
			}
		}

		// The explicit type code must match the value's class, because montaStatement casts to the
		// class of that code.
		this.nomeCampo.add(nomeCampo);
		this.valorCampo.add(valorCampo);
		this.tipoCampo.add(tipoCampo);
	}

	public void setCampo(String nomeCampo, Object valorCampo) {
		// Unknown names are ignored; the type is re-inferred from the new value, replacing any
		// explicit code given to addCampo.
		int indice = this.nomeCampo.indexOf(nomeCampo);
		if (indice != -1) {
			this.valorCampo.set(indice, valorCampo);
			this.tipoCampo.set(indice, getTipoObjeto(valorCampo));
		}
	}

	public void deleteCampo(String nomeCampo) {
		int indice = this.nomeCampo.indexOf(nomeCampo);
		if (indice != -1) {
			this.nomeCampo.remove(indice);
			this.valorCampo.remove(indice);
			this.tipoCampo.remove(indice);
		}
	}

	public void clearCampo() {
		nomeCampo.clear();
		valorCampo.clear();
		tipoCampo.clear();
	}

	// Campos WHERE
	public void addCampoWhere(String nomeCampo, Object valorCampo) {
		// Adding the same column twice yields two AND conditions; setCampoWhere and
		// deleteCampoWhere only touch the first one.
		nomeCampoWhere.add(nomeCampo);
		valorCampoWhere.add(valorCampo);
		tipoCampoWhere.add(getTipoObjeto(valorCampo));
	}

	public void setCampoWhere(String nomeCampo, Object valorCampo) {
		int indice = nomeCampoWhere.indexOf(nomeCampo);
		if (indice != -1) {
			valorCampoWhere.set(indice, valorCampo);
			tipoCampoWhere.set(indice, getTipoObjeto(valorCampo));
		}
	}

	public void deleteCampoWhere(String nomeCampo) {
		int indice = nomeCampoWhere.indexOf(nomeCampo);
		if (indice != -1) {
			nomeCampoWhere.remove(indice);
			valorCampoWhere.remove(indice);
			tipoCampoWhere.remove(indice);
		}
	}

	public void clearCampoWhere() {
		nomeCampoWhere.clear();
		valorCampoWhere.clear();
		tipoCampoWhere.clear();
	}

	// Campos do Matching para transação Update or Insert
	public void addCampoMatching(String nomeCampo) {
		// Names enter the MATCHING clause in insertion order.
		nomeCampoMatching.add(nomeCampo);
	}

	public void deleteCampoMatching(String nomeCampo) {
		int indice = nomeCampoMatching.indexOf(nomeCampo);
		if (indice != -1) {
			nomeCampoMatching.remove(indice);
		}
	}

	public void clearCampoMatching() {
		nomeCampoMatching.clear();
	}

	// Configurações Gerais
	public void setTipoTransacao(int tipoTransacao) {
		// Takes effect at the next montaStatement, but executaStatement and encerraStatement also
		// read it, so changing it after montaStatement changes how the statement is run and
		// closed.
		this.tipoTransacao = tipoTransacao;
	}

	public void setConexao(Connection con) {
		this.con = con;
	}

	public void setNomeTabela(String nomeTabela) {
		this.nomeTabela = nomeTabela;
	}

	public void setSQL(StringBuilder sSQL) {
		// Later generation in montaStatement writes into the caller's builder itself, and getSQL
		// returns that same live object.
		this.SQL = sSQL;
	}

	public StringBuilder getSQL() {
		return SQL;
	}

	// Montagem do Statement
	public void montaStatement() throws SQLException {
		// One parameter index runs across both binding loops: set values take the first positions
		// and WHERE values follow, e.g. UPDATE with two set fields and one WHERE field binds 1 and
		// 2 to set values and 3 to the WHERE value.
		int ind = 1;

		if (nomeTabela != null) {
			SQL.delete(0, SQL.length());
			// A transaction code matching no case leaves the cleared builder empty.
			switch (tipoTransacao) {
			case INSERT:
				SQL.append("INSERT INTO ").append(nomeTabela).append(" (");
				for (int i = 0; i < nomeCampo.size(); i++) {
					SQL.append(i != 0 ? ", " : "").append(nomeCampo.get(i));
				}
				SQL.append(") VALUES (");
				for (int i = 0; i < valorCampo.size(); i++) {
					SQL.append(i != 0 ? ", ?" : "?");
				}
				SQL.append(")");
				break;

			case UPDATE:
				SQL.append("UPDATE ").append(nomeTabela).append(" SET ");
				for (int i = 0; i < nomeCampo.size(); i++) {
					SQL.append(i != 0 ? ", " : "").append(nomeCampo.get(i)).append(" = ?");
				}
				for (int i = 0; i < nomeCampoWhere.size(); i++) {
					SQL.append(i != 0 ? " AND " : " WHERE ").append(nomeCampoWhere.get(i)).append(" = ?");
				}
				break;

			// An empty matching list still emits "MATCHING ()".
			case UPDATE_OR_INSERT:
				SQL.append("UPDATE OR INSERT INTO ").append(nomeTabela).append(" (");
				for (int i = 0; i < nomeCampo.size(); i++) {
					SQL.append(i != 0 ? ", " : "").append(nomeCampo.get(i));
				}
				SQL.append(") VALUES (");
				for (int i = 0; i < valorCampo.size(); i++) {
					SQL.append(i != 0 ? ", ?" : "?");
				}
				SQL.append(") MATCHING (");
				for (int i = 0; i < nomeCampoMatching.size(); i++) {
					SQL.append(i != 0 ? ", " : "").append(nomeCampoMatching.get(i));
				}
				SQL.append(")");
				break;

			// Here the set-field names are only the selected columns; with none, "*" selects every
			// column. Their values are not bound.
			case SELECT:
				SQL.append("SELECT ");
				for (int i = 0; i < nomeCampo.size(); i++) {
					SQL.append(i != 0 ? ", " : "").append(nomeCampo.get(i));
				}

				if (nomeCampo.isEmpty()) {
					SQL.append("*");
				}

				SQL.append(" FROM ").append(nomeTabela);

				for (int i = 0; i < nomeCampoWhere.size(); i++) {
					SQL.append(i != 0 ? " AND " : " WHERE ").append(nomeCampoWhere.get(i)).append(" = ?");
				}
				break;

			// With no WHERE entries the DELETE carries no condition and affects every row of the
			// table.
			case DELETE:
				SQL.append("DELETE FROM ").append(nomeTabela);
				for (int i = 0; i < nomeCampoWhere.size(); i++) {
					SQL.append(i != 0 ? " AND " : " WHERE ").append(nomeCampoWhere.get(i)).append(" = ?");
				}
				break;
			}
		}

		if (tipoTransacao != SELECT && !SQL.toString().trim().toUpperCase().startsWith("SELECT")) {
			// Statements are prepared scroll-insensitive and updatable, so a SELECT result set can
			// be moved in both directions.
			ps = con.prepareStatement(SQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		} else {
			ps = con.prepareStatement(SQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		}

		for (int i = 0; i < valorCampo.size(); i++) {
			// For SELECT and DELETE the set values are skipped, so the placeholders begin with the
			// WHERE values. Each case casts to its code's class, so a value of another class
			// throws ClassCastException.
			if (tipoTransacao != SELECT && tipoTransacao != DELETE) {
				switch (tipoCampo.get(i)) {
				case INTEGER:
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.INTEGER);
					} else {
						ps.setInt(ind++, (Integer) valorCampo.get(i));
					}
					break;

				case DECIMAL:
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, (BigDecimal) valorCampo.get(i));
					}
					break;

				case DATE:
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.DATE);
					} else {
						ps.setDate(ind++, (Date) valorCampo.get(i));
					}
					break;

				case TIME:
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.TIME);
					} else {
						ps.setTime(ind++, (Time) valorCampo.get(i));
					}
					break;

				case TIMESTAMP:
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.TIMESTAMP);
					} else {
						ps.setTimestamp(ind++, (Timestamp) valorCampo.get(i));
					}
					break;

				default:
					// STRING and unknown codes: a null binds a VARCHAR null, and a non-String
					// value such as Long or Boolean goes through setObject and the driver's
					// conversion.
					if (valorCampo.get(i) == null) {
						ps.setNull(ind++, java.sql.Types.VARCHAR);
					} else {
						if (valorCampo.get(i) instanceof String) {
							ps.setString(ind++, (String) valorCampo.get(i));
						} else {
							ps.setObject(ind++, valorCampo.get(i));
						}
					}
					break;
				}
			}
		}

		for (int i = 0; i < valorCampoWhere.size(); i++) {
			// A null WHERE value binds a null parameter, and in SQL "col = NULL" matches no rows.
			switch (tipoCampoWhere.get(i)) {
			case INTEGER:
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(ind++, (Integer) valorCampoWhere.get(i));
				}
				break;

			case DECIMAL:
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.DECIMAL);
				} else {
					ps.setBigDecimal(ind++, (BigDecimal) valorCampoWhere.get(i));
				}
				break;

			case DATE:
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.DATE);
				} else {
					ps.setDate(ind++, (Date) valorCampoWhere.get(i));
				}
				break;

			case TIME:
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.TIME);
				} else {
					ps.setTime(ind++, (Time) valorCampoWhere.get(i));
				}
				break;

			case TIMESTAMP:
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.TIMESTAMP);
				} else {
					ps.setTimestamp(ind++, (Timestamp) valorCampoWhere.get(i));
				}
				break;

			default:
				// This case casts non-null values straight to String, so WHERE values under this
				// code must be String or null.
				if (valorCampoWhere.get(i) == null) {
					ps.setNull(ind++, java.sql.Types.VARCHAR);
				} else {
					ps.setString(ind++, (String) valorCampoWhere.get(i));
				}
				break;
			}
		}
	}

	public void executaStatement() throws SQLException {
		// ps is only set by montaStatement, which must run first; non-SELECT results are not kept.
		if (tipoTransacao == SELECT) {
			rs = ps.executeQuery();
		} else {
			ps.execute();
		}
	}

	public void encerraStatement() throws SQLException {
		// For SELECT, rs is only set by executaStatement, so that call must have run before
		// closing.
		if (tipoTransacao == SELECT) {
			rs.close();
		}
		ps.close();
	}

	// Retorno da Pesquisa
	public ResultSet getRS() {
		return rs;
	}

	public String getString(String nomeCampo, String coalesce) throws SQLException, NullPointerException {
		String sRetorno = "";

		// A null column returns coalesce untrimmed; otherwise the text is trimmed, e.g. "  ABC "
		// gives "ABC".
		sRetorno = (rs.getString(nomeCampo) == null) ? coalesce : rs.getString(nomeCampo).trim();

		return sRetorno;
	}

	public String getString(String nomeCampo, String coalesce, int case1, int lenght)
			throws SQLException, NullPointerException {
		String sRet;

		// coalesce is returned as given, with no length cut or case change applied.
		if (rs.getString(nomeCampo) == null) {
			return coalesce;
		} else {
			sRet = rs.getString(nomeCampo).trim();
		}

		// Trims, cuts to at most lenght characters, then applies the case, e.g. " abcdef " with 3
		// and CASE_UPPER gives "ABC". A negative lenght makes substring throw.
		sRet = sRet.length() <= lenght ? sRet : sRet.substring(0, lenght);

		if (case1 == CASE_UPPER) {
			return sRet.toUpperCase();
		} else if (case1 == CASE_LOWER) {
			return sRet.toLowerCase();
		} else {
			return sRet;
		}
	}

	public Integer getInt(String nomeCampo, Integer coalesce) throws SQLException, NullPointerException {
		// getInt returns 0 for SQL NULL, so the getString null test is what lets 0 and a missing
		// value be told apart.
		if (rs.getString(nomeCampo) == null) {
			return coalesce;
		}

		return rs.getInt(nomeCampo);
	}

	public BigDecimal getBigDecimal(String nomeCampo, BigDecimal coalesce) throws SQLException, NullPointerException {
		// Same null test as getInt, so coalesce replaces only a real SQL NULL.
		return rs.getString(nomeCampo) == null ? coalesce : rs.getBigDecimal(nomeCampo);
	}

	public Date getDate(String nomeCampo, Date coalesce) throws SQLException, NullPointerException {
		return rs.getString(nomeCampo) == null ? coalesce : rs.getDate(nomeCampo);
	}

	public Time getTime(String nomeCampo, Time coalesce) throws SQLException, NullPointerException {
		return rs.getString(nomeCampo) == null ? coalesce : rs.getTime(nomeCampo);
	}

	// Funções Privadas
	private int getTipoObjeto(Object valorCampo) {
		// null matches no instanceof and falls to STRING, as do Long, Double, Boolean and any
		// other class.
		if (valorCampo instanceof Integer) {
			return INTEGER;
		} else if (valorCampo instanceof BigDecimal) {
			return DECIMAL;
		} else if (valorCampo instanceof Date) {
			return DATE;
		} else if (valorCampo instanceof Time) {
			return TIME;
		} else if (valorCampo instanceof Timestamp) {
			return TIMESTAMP;
		} else {
			return STRING; // Valor padrão (String)
		}
	}

	// Debug
	public String getValoresCampo() {
		// Builds one line per text set value with its length, e.g. "ABC" gives "ABC (3)".
		String sRet = "";
		for(int i = 0; i < valorCampo.size(); i++) {
			if(getTipoObjeto(valorCampo.get(i)) == MakerSQL.STRING) {
				String sCampo = ((String)valorCampo.get(i)).toString();
				sRet += sCampo + " (" + sCampo.length() + ")" + "\n";
			}
		}
		return sRet;
	}
	
	public String gerarInsert(String nomeTabela, ResultSet rs) throws SQLException {
	    return gerarInsert(nomeTabela, rs, null);
	}

	public String gerarInsert(String nomeTabela, ResultSet rs, Set<String> camposIgnorados) throws SQLException {
	    // Reads the current row of the given result set, not this object's rs, and writes each
	    // value as a literal.
	    ResultSetMetaData metaData = rs.getMetaData();
	    int columnCount = metaData.getColumnCount();
	    StringBuilder campos = new StringBuilder();
	    StringBuilder valores = new StringBuilder();

	    for (int i = 1; i <= columnCount; i++) {
	        // Names are upper-cased before the ignore check, so the ignore set must hold
	        // upper-case names.
	        String nomeCampo = metaData.getColumnName(i).toUpperCase();

	        // Verifica se o campo deve ser ignorado
	        if (camposIgnorados != null && camposIgnorados.contains(nomeCampo)) {
	            continue;
	        }

	        Object valor = rs.getObject(i);
	        campos.append(nomeCampo);
	        
	        if (valor == null) {
	            // null becomes NULL; text and date/time values are quoted with inner quotes
	            // doubled, e.g. O'Neil gives 'O''Neil'; other values use toString.
	            valores.append("NULL");
	        } else if (valor instanceof String || valor instanceof Date || valor instanceof Timestamp || valor instanceof Time) {
	            valores.append("'").append(valor.toString().replace("'", "''")).append("'");
	        } else {
	            valores.append(valor);
	        }
	        
	        campos.append(", ");
	        valores.append(", ");
	    }

	    // Strips the trailing ", " added after each column; if every column is ignored both parts
	    // stay empty and the result has "()" lists.
	    if (campos.length() > 2) {
	        campos.setLength(campos.length() - 2); // remove última vírgula
	    }
	    if (valores.length() > 2) {
	        valores.setLength(valores.length() - 2); // remove última vírgula
	    }

	    return "INSERT INTO " + nomeTabela + " (" + campos + ") VALUES (" + valores + ")";
	}

	public static String ajustarValorNoInsert(String sql, String campo, String novoValor) {
	    // Takes the first '(' as the start of the column list and the last ')' as the end of the
	    // value list.
	    int idxCamposInicio = sql.indexOf('(');
	    int idxCamposFim = sql.indexOf(')', idxCamposInicio);
	    int idxValoresInicio = sql.indexOf('(', idxCamposFim);
	    int idxValoresFim = sql.lastIndexOf(')');

	    String camposStr = sql.substring(idxCamposInicio + 1, idxCamposFim).trim();
	    String valoresStr = sql.substring(idxValoresInicio + 1, idxValoresFim).trim();

	    // Quebra os campos e valores
	    String[] campos = camposStr.split("\\s*,\\s*");
	    // Values are split by dividirValores so commas inside quoted text do not split an item.
	    String[] valores = dividirValores(valoresStr);

	    // Localiza o índice do campo
	    for (int i = 0; i < campos.length; i++) {
	        // Match is case-insensitive; the new value is always quoted as text, and a null
	        // becomes 'null' through String.valueOf. With no match, the values are rejoined
	        // unchanged.
	        if (campos[i].equalsIgnoreCase(campo)) {
	            valores[i] = "'" + String.valueOf(novoValor).replace("'", "''") + "'";
	            break;
	        }
	    }

	    // Reconstrói a parte dos valores
	    String novosValores = String.join(", ", valores);

	    // Recompõe o INSERT completo
	    return sql.substring(0, idxValoresInicio + 1) + novosValores + sql.substring(idxValoresFim);
	}
	
	/**
	 * Copies the current row into the set fields through addCampo, so names already added are kept
	 * and types are inferred from the driver's returned classes. The ignore check uses the
	 * upper-cased name while the added name keeps the metadata case.
	 */
	public void preencherCamposDe(ResultSet rs, Set<String> ignorarCampos) throws SQLException {
	    ResultSetMetaData meta = rs.getMetaData();
	    int totalCols = meta.getColumnCount();

	    for (int i = 1; i <= totalCols; i++) {
	        String nomeCampo = meta.getColumnName(i);
	        // Ignora campos da lista de exceção
	        if (ignorarCampos != null && ignorarCampos.contains(nomeCampo.toUpperCase())) {
	            continue;
	        }

	        Object valor = rs.getObject(i);
	        addCampo(nomeCampo, valor);
	    }
	}
	
	/**
	 * Unlike ajustarValorNoInsert, the new value is inserted verbatim, so the caller supplies any
	 * quotes. Any exception shows a message and returns the input unchanged.
	 */
	public String ajustaCampo(String sqlInsert, String nomeCampo, String novoValor) {
        try {
            // Expects the exact text "VALUES (" and an input whose last character closes the value
            // list.
            int idxValues = sqlInsert.indexOf("VALUES (");
            if (idxValues == -1) return sqlInsert;

            String campos = sqlInsert.substring(0, idxValues);
            String valores = sqlInsert.substring(idxValues + "VALUES (".length(), sqlInsert.length() - 1);

            // Column items are not trimmed, so "A, B" splits into "A" and " B" and rejoins as "A,
            // B".
            String[] listaCampos = campos.substring(campos.indexOf("(") + 1)
                                         .replace(")", "")
                                         .split(",");
            String[] listaValores = dividirValores(valores);

            for (int i = 0; i < listaCampos.length; i++) {
                if (listaCampos[i].trim().equalsIgnoreCase(nomeCampo)) {
                    listaValores[i] = novoValor;
                    break;
                }
            }

            // Remontar SQL
            StringBuilder novoInsert = new StringBuilder("INSERT INTO ");
            // Assumes the text starts with "INSERT INTO ", whose length is skipped without
            // checking.
            String nomeTabela = sqlInsert.substring("INSERT INTO ".length(), sqlInsert.indexOf("(")).trim();
            novoInsert.append(nomeTabela).append(" (");
            novoInsert.append(String.join(", ", listaCampos));
            novoInsert.append(") VALUES (");
            novoInsert.append(String.join(", ", listaValores));
            novoInsert.append(")");

            return novoInsert.toString();

        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao ajustar campo no SQL!\n" + e.toString());
            e.printStackTrace();
            return sqlInsert; // devolve como estava se der erro
        }
    }

	// Divide a lista de valores por vírgula, ignorando vírgulas dentro de textos entre aspas
	private static String[] dividirValores(String valores) {
		// Each quote flips the in-text state, so a doubled '' flips twice and changes nothing,
		// e.g. "'a,b', 'O''N', 3" gives three items. The last item is always added, so empty input
		// yields one empty string.
		ArrayList<String> lista = new ArrayList<>();
		boolean emTexto = false;
		int inicio = 0;
		for (int i = 0; i < valores.length(); i++) {
			char c = valores.charAt(i);
			if (c == '\'') {
				emTexto = !emTexto;
			} else if (c == ',' && !emTexto) {
				lista.add(valores.substring(inicio, i).trim());
				inicio = i + 1;
			}
		}
		lista.add(valores.substring(inicio).trim());
		return lista.toArray(new String[0]);
	}

	/**
	 * Lets try-with-resources close the statement, and the result set for SELECT, with the same
	 * preconditions as encerraStatement.
	 */
	@Override
	public void close() throws Exception {
		encerraStatement();
	}

}
