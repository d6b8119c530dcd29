/*
 * Names which match of a search argument a transformation targets, by occurrence kind and count n,
 * and renders it as an English phrase; clone copies the argument deeply.
 */
package data.transformation;

public class TransformationOccurrence {
	
	public static final String FIRST = "First";
	public static final String NTH = "n-th";
	public static final String LAST_NTH = "(Last-n)th";
	public static final String LAST = "Last";
	public static final String ALL = "All";
	
	private String type;
	/**
	 * Read only by the NTH and LAST_NTH kinds; zero after the no-argument constructor.
	 */
	private int n;
	private TransformationArgument argument;
	
	/**
	 * Instantiates a new transformation occurrence.
	 */
	public TransformationOccurrence() {
		type = FIRST;
		argument = new TransformationArgument();
	}
	
	/**
	 * Instantiates a new transformation occurrence.
	 * 
	 * @param type the occurrence type
	 * @param n the number (represents the "n" in "n-th occurrence" and in "(Last-n)th")
	 * @param argument the search argument
	 */
	public TransformationOccurrence(String type, int n, TransformationArgument argument) {
		this.type = type;
		this.n = n;
		this.argument = argument;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public int getN() {
		return n;
	}

	public void setN(int n) {
		this.n = n;
	}

	public TransformationArgument getArgument() {
		return argument;
	}

	public void setArgument(TransformationArgument argument) {
		this.argument = argument;
	}
	
	/**
	 * Gets described value.
	 * 
	 */	
	public String getDescribedValue() {
		String plural = "";
		StringBuilder sb = new StringBuilder();
		if (type.equals(NTH)) {
			sb.append(n);
			// Teens take th whatever the last digit, so 11, 12, 13 and 112 get th while 21, 102
			// and 23 get st, nd and rd; a negative n falls to th because n % 10 is then not
			// positive.
			if (n % 100 >= 11 && n % 100 <= 13) {
				sb.append("th");
			}
			else {
				switch (n % 10) {
				case 1:
					sb.append("st");
					break;
				case 2:
					sb.append("nd");
					break;
				case 3:
					sb.append("rd");
					break;
				default:
					sb.append("th");
					break;
				}
			}
		}
		else if (type.equals(LAST_NTH)) {
			// Written literally, e.g. n 2 reads (last-2)th occurrence of ...
			sb.append("(last-");
			sb.append(n);
			sb.append(")th");
		}
		else {
			// Only ALL pluralises; FIRST, LAST and any other type are lowercased as they are, e.g.
			// ALL over custom x reads all occurrences of "x".
			if (type.equals(ALL)) {
				plural = "s";
			}
			sb.append(type.toLowerCase());
		}
		sb.append(" occurrence");
		sb.append(plural);
		sb.append(" of ");
		sb.append(argument.getDescribedValue());
		return sb.toString();
	}

	@Override
	public TransformationOccurrence clone() {
		TransformationOccurrence clone = new TransformationOccurrence();
		clone.setArgument(argument.clone());
		clone.setN(n);
		clone.setType(type);
		return clone;
	}
	
}
