package utilities;

import java.util.ArrayList;

/**
 * Polynomial least-squares fit, solved by Gaussian elimination on the normal equations. The matrix
 * is used from index 1 and the coefficients are returned highest degree first.
 */
public class RegressionClassique {

    private int degree;
    private int nbCoeff;
    private int nbPts = 0;
    private double moyenneX, moyenneY, moyenneXY, varianceX, varianceY,
            covariance, correlation;
    private double[] coefficents;
    private double[][] matrice;
    private boolean computed;
    private ArrayList<Double> x; // values of X : abscisse
    private ArrayList<Double> y; // values of Y : ordonnee
    private ArrayList<Double> s;
    private ArrayList<Double> w;

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    public RegressionClassique(int degree) {
        this.degree = degree;
        // A degree-d polynomial has d+1 coefficients.
        this.nbCoeff = this.degree + 1;
        this.coefficents = new double[this.nbCoeff];
        computed = false;

        this.x = new ArrayList<Double>();
        this.y = new ArrayList<Double>();
        this.s = new ArrayList<Double>();
        this.w = new ArrayList<Double>();

    }

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    public double[] getCoefficent() {
// initialisation de la matrice

        int i, j;

        // 1-based rows and columns: nbCoeff+1 rows, and nbCoeff+2 columns so that column
        // degree+2 holds the right-hand side.
        this.matrice = new double[this.nbCoeff + 1][this.nbCoeff + 2];
        // The solution, 1-based, kept apart from the points x and y.
        double[] solution = new double[this.nbCoeff + 1];
        this.fillSWM();
        this.computeStats();

// transfer S dans M
        for (i = 1; i <= this.degree + 1; i++) {
            for (j = 1; j <= this.degree + 1; j++) {
                this.matrice[i][j] = this.s.get(i + j - 2);
            }
        }

// Mettre nbPts en position [1][1]
        this.matrice[1][1] = this.nbPts;
        double v = 0;
        for (int k = 1; k <= this.nbCoeff - 1; k++) {
            v = this.matrice[k][k];
            // A zero pivot triggers a search for a lower row to swap in. When none is found the
            // system is singular and null is returned.
            if (v == 0.0) {
                v = this.permutation(k);
                if (v == 0.0) {
                    return null;
                }
            }
            for (i = k + 1; i <= this.nbCoeff; i++) {
                for (j = k + 1; j <= this.nbCoeff + 1; j++) {
                    {
                        this.matrice[i][j] = this.matrice[i][j]
                                - this.matrice[i][k] * this.matrice[k][j] / v;
                    }
                }
            }
        }

        if (this.matrice[this.nbCoeff][this.nbCoeff] == 0) {
            return null;
        }

        // back substitution
        solution[this.nbCoeff] = this.matrice[this.nbCoeff][this.nbCoeff
                + 1] / this.matrice[this.nbCoeff][this.nbCoeff];
        for (i = this.nbCoeff - 1; i >= 1; i--) {
            double sx = 0;
            for (j = i + 1; j <= this.nbCoeff; j++) {
                sx = sx + this.matrice[i][j] * solution[j];
            }
            solution[i] = (this.matrice[i][this.nbCoeff + 1] - sx) / this.matrice[i][i];
        }

        // Reverses the solution order, so the highest degree comes first.
        for (i = 1; i <= this.nbCoeff; i++) {
            this.coefficents[i - 1] = solution[this.nbCoeff - i + 1];
        }

        return (this.coefficents);
    }

    // /////////////////////////////////////////////////
    public void addPoint(double abscisse, double ordonnee) {
        this.x.add(abscisse);
        this.y.add(ordonnee);
        this.nbPts++;
    }

// ////////////////////////////////////////////////
    public void computeStats() {

        // Stats are computed once per set of points. clear() resets computed and the sums.
        if (!this.computed) {

            this.computed = true;

            assert (this.nbPts != 0);
            for (int i = 0; i < this.nbPts; i++) {
                this.moyenneX += this.x.get(i);
                this.moyenneY += this.y.get(i);
                this.moyenneXY += this.x.get(i) * this.y.get(i);
                this.varianceX += this.x.get(i) * this.x.get(i);
                this.varianceY += this.y.get(i) * this.y.get(i);
            }

            this.moyenneX /= this.nbPts;
            this.moyenneY /= this.nbPts;
            this.moyenneXY /= this.nbPts;
            // Variance as E[x²] − mean², e.g. x = {1, 3} gives 5 − 4 = 1.
            this.varianceX = this.varianceX / this.nbPts - this.moyenneX
                    * this.moyenneX;
            this.varianceY = this.varianceY / this.nbPts - this.moyenneY
                    * this.moyenneY;
            this.covariance = this.moyenneXY - this.moyenneX * this.moyenneY;
            // When either variance is zero this divides by zero, giving NaN or infinity.
            this.correlation = this.covariance / Math.sqrt(this.varianceX)
                    / Math.sqrt(this.varianceY);

        }
    }

    // ///////////////////////////////////////////////////////////
    private double permutation(int k) {
        int li;
// on inverse les lignes jusqu'a trouver une valeur non nulle
// a la position [k][k]
// on commence par la ligne k
        int q = 0;
        li = k;

        // Only rows from k down are searched, because rows above are already reduced.
        do {
            if (this.matrice[li][k] != 0) {
// on a trouve une ligne ou il y a une valeur non nulle
// on interchange la ligne initiale et la ligne trouvee
                for (int i = 1; i <= this.nbCoeff + 1; i++) {
                    double aux = this.matrice[k][i];
                    this.matrice[k][i] = this.matrice[li][i];
                    this.matrice[li][i] = aux;
                }
                return (this.matrice[k][k]);
            }
// on espère trouver une ligne en dessous ou cette valeur est non nulle
            q++;
            li = q + k;
        } while (li != this.nbCoeff + 1);
// si on est sorti du do while c' est qu'on n'a rien trouve
        return 0.0;

    }

    // /////////////////////////////////////////////////////
    private void fillSWM() {
// on effectue la somme S_k = somme de 1 a nbPts de x_i^k
        this.s.clear();
        this.w.clear();

        for (int k = 0; k <= 2 * this.degree; k++) {
            this.s.add(0.);
            if (k <= this.degree) {
                this.w.add(0.);
            }
            for (int i = 0; i < this.nbPts; i++) {
                this.s.set(k, this.s.get(k)
                        + Math.pow(this.x.get(i), k));
                if (k <= this.degree) {
                    this.w.set(k, this.w.get(k)
                            + this.y.get(i) * Math.pow(this.x.get(i), k));
                }
            }
            if (k <= this.degree) {
// on met la somme Y_k a droite du systeme (objet W)
// on remplit  la k+1 ligne de M_3 
                this.matrice[k + 1][this.degree + 2] = this.w.get(k);
            }
        }
    }

// /////////////////////////////////
    public double getCorrelation() {
        return Math.abs(this.correlation);
    }

    public void clear() {
        this.nbPts = 0;
        this.coefficents = new double[this.nbCoeff];
        this.computed = false;
        this.moyenneX = this.moyenneY = this.moyenneXY = this.varianceX = this.varianceY = 0;
        this.x.clear();
        this.y.clear();
        this.s.clear();
        this.w.clear();
    }

}
