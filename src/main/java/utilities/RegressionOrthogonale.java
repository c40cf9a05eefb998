package utilities;

import java.util.ArrayList;

/**
 * Total least squares line, minimising perpendicular distances. The line is stored as a·x + b·y =
 * c and as slope/intercept.
 */
public class RegressionOrthogonale {

    // some definitions
// /////////////////////////////////
    private ArrayList<Double> X = new ArrayList<Double>(); // values of X :
// abscisse
    private ArrayList<Double> Y = new ArrayList<Double>(); // values of Y :
// ordonnee

    private double n = 0.0;
    private double a = 0.0, b = 0.0, c = 0.0;
    private double pente = 0.0;
    private double origine = 0.0;
    private double varianceY = 0.0;
    private double varianceX = 0.0;
    private double varianceXY = 0.0;

/*
     * To Minimize : S = sum[(tx - rx)2 + (ty - ry)2]
     */
    public void calcul() {
// Calcul de la droite de regression orthogonale

// All coordinates
        double sommeX = 0;
        double sommeY = 0;

// Compute the sum for each coordinate
        for (int i = 0; i < this.n; i++) {
            sommeX = sommeX + this.X.get(i);
            sommeY = sommeY + this.Y.get(i);
        }

// Compute the mean for each coordinate
        final double moyenneX = sommeX / this.n;
        final double moyenneY = sommeY / this.n;

// Compute sums of squares
        double sommeXX = 0;
        double sommeYY = 0;
        double sommeXY = 0;

        for (int i = 0; i < this.n; i++) {
            sommeXX = sommeXX + (this.X.get(i) - moyenneX)
                    * (this.X.get(i) - moyenneX);
            sommeYY = sommeYY + (this.Y.get(i) - moyenneY)
                    * (this.Y.get(i) - moyenneY);
            sommeXY = sommeXY + (this.X.get(i) - moyenneX)
                    * (this.Y.get(i) - moyenneY);
        }
        this.varianceX = sommeXX / this.n;
        this.varianceY = sommeYY / this.n;
        this.varianceXY = sommeXY / this.n;

// Check special cases
        final boolean estVerticale = sommeXY == 0 && sommeXX < sommeYY;
        final boolean estHorizontale = sommeXY == 0 && sommeXX > sommeYY;
        // Equal spread with no covariance, for instance a single point, leaves every direction
        // equally good, so no line is chosen.
        final boolean estIndetermine = sommeXY == 0 && sommeXX == sommeYY;

// Calculation of the equation of the line reduced to
// y = a x + b

// Initialization of the coefficients
        double pente = Double.NaN;
        double origin = Double.NaN;

        if (estVerticale) {
// all the points have the same X coordinates

            this.a = 1.0;
            this.b = 0.0;
            this.c = moyenneX;
        } else if (estHorizontale) {
// all the points have the same Y coordinates
// Result : y = yMoyen
            this.a = 0.0;
            this.b = 1.0;
            this.c = moyenneY;
            pente = 0.0;
            origin = moyenneY;
        } else if (estIndetermine) {
// Nan values by default
            this.a = Double.NaN;
            this.b = Double.NaN;
            this.c = Double.NaN;
        } else {
// No special cases
            pente = (sommeYY
                    - sommeXX + Math.sqrt(((sommeYY - sommeXX)
                            * (sommeYY - sommeXX)) + 4 * sommeXY * sommeXY))
                    / (2 * sommeXY);

            origin = moyenneY - pente * moyenneX;

// Normalisation of the coefficients
            final double normFactor = (origin >= 0.0 ? 1.0 : -1.0)
                    * Math.sqrt(pente * pente + 1.0);

            this.a = -pente / normFactor;
            this.b = 1.0 / normFactor;
            this.c = origin / normFactor;

        }
        // A vertical or undetermined line has no slope, so pente and origine are NaN.
        this.pente = pente;
        this.origine = origin;

    }

// /////////////////////////////////////

    public void addPoint(double x, double y) {
        this.X.add(x);
        this.Y.add(y);
        this.n++;
    }

// /////////////////////////////////////
    public double getA() {
        return this.a;
    }

    public double getB() {
        return this.b;
    }

    public double getC() {
        return this.c;
    }

    public double getY(int x) {
        return this.pente * x + this.origine;
    }

    public double getYABC(int x) {
        // Gives NaN or infinity when b is 0, which happens for a vertical line.
        return (this.c - this.a * x) / this.b;
    }

    public double getPente() {
        return this.pente;
    }

    public double getOrigine() {
        return this.origine;
    }

    public double getVarianceY() {
        return this.varianceY;
    }

    public double getVarianceX() {
        return this.varianceX;
    }

    public double getVarianceXY() {
        return this.varianceXY;
    }

    public double getWikiSSR() {
        double ssr = 0;
        for (int i = 0; i < this.n; i++) {
            ssr += Math.pow(this.X.get(i) - trueValueEstimateX(i), 2)
                    + Math.pow(
                            this.Y.get(i) - trueValueEstimateY(i), 2);
        }
        return ssr / this.varianceY;
    }

    public double getSSR() {
        double ssr = 0;
        // For each point, the squared distance to its foot on the line, summed.
        for (int i = 0; i < this.n; i++) {
            ssr += Math.pow(
                    this.X.get(i) - trueValueEstimateX(i), 2) + Math.pow(
                            this.Y.get(i) - trueValueEstimateY(i), 2);
        }
        return ssr;
    }

/*
     * SSOR - mean of the orthogonal residuals, the distance between
     * each point and its estimate on the line y = m*x + p
     */
    public double getSSOR() {
        double ssor = 0;
        for (int i = 0; i < this.n; i++) {
            ssor += optResidual(i);
        }
        // The average distance, not a sum. It is NaN with no points.
        return ssor / this.n;
    }

// ////////////////////////
    private double rawResidualY(int i) {
// vertical difference: Y minus Y estimate
        return this.Y.get(i)
                - (this.origine + this.pente * this.X.get(i));
    }

    private double trueValueEstimateX(int i) {

        // The foot of the perpendicular: r·m/(1+m²) is added to x and r/(1+m²) subtracted from y,
        // r being the vertical residual.
        return this.X.get(i) + (this.pente * rawResidualY(i))
                / (1 + Math.pow(this.pente, 2));
    }

    private double trueValueEstimateY(int i) {
        return this.Y.get(i) - (rawResidualY(i))
                / (1 + Math.pow(this.pente, 2));
    }

    private double xResidual(int i) {
        // Divides by pente, so this is infinite or NaN for a horizontal fit.
        return this.X.get(i)
                - (trueValueEstimateY(i) - this.origine) / this.pente;
    }

    private double yResidual(int i) {
        return this.Y.get(i)
                - (this.origine + this.pente * trueValueEstimateX(i));
    }

    private double optResidual(int i) {
// (ao)^2 = (oa)^2 + (ob)^2

        return Math.sqrt(Math.pow(xResidual(i), 2)
                + Math.pow(yResidual(i), 2));
    }

// /////////////////////
    public void clear() {

        this.X.clear();
        this.Y.clear();
        this.n = 0.0;
        this.a = 0.0;
        this.b = 0.0;
        this.c = 0.0;
        this.pente = 0.0;
        this.origine = 0.0;
        this.varianceY = 0.0;
        this.varianceX = 0.0;
        this.varianceXY = 0.0;

    }

    public int getN() {
        return (int) n;
    }

}
