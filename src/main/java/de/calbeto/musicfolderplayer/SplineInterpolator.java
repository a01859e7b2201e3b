package de.calbeto.musicfolderplayer;

/**
 * Creates a natural cubic spline and determines Y values from a given X.
 */
class SplineInterpolator {
    /** X values. */
    private float[] xs;
    /** Y values. */
    private float[] ys;
    /** Differences between X values. */
    private float[] intervals;
    /** Diagonal of the tridiagonal system. */
    private float[] diagonal;
    /** Second derivatives. */
    private float[] secondDerivs;
    /** Right-hand side of the tridiagonal system. */
    private float[] rhs;
    
    /**
     * Creates a natural cubic spline (second derivates at both ends equal zero).
     * 
     * @param x X values
     * @param y Y values
     */
    public SplineInterpolator(final float[] x, final float[] y) {
        // Arrays are one-based and sized size+1; element 0 duplicates the first point. An empty
        // input leaves every array null.
        int size = x.length;
        if(size <=0) {
        	return;
        }
        if(intervals == null || intervals.length < size+1) {
	        this.xs = new float[size+1];
	        this.ys = new float[size+1];
	        this.intervals = new float[size+1];
	        this.diagonal = new float[size+1];
	        this.secondDerivs = new float[size+1];
	        this.rhs = new float[size+1];
        }
   		this.xs[0] = x[0];
   		this.ys[0] = y[0];
    	for(int j=0; j < x.length; ++j) {
        	this.xs[j+1] = x[j];
        	this.ys[j+1] = y[j];
    	}
        
        //one based...
        for (int i = 2; i < size; i++)
            this.diagonal[i] = (this.xs[i+1] - this.xs[i-1]) * 2;
        for (int i = 1; i < size; i++)
            this.intervals[i] = this.xs[i + 1] - this.xs[i];

        // Set up the right hand side.
        for (int i = 2; i < size; i++) {
          // The right-hand side is 6 times the change in slope across point i. Equal neighbouring
          // x values give a zero interval and a division by zero.
          this.rhs[i] = 6 * (
                  (this.ys[i + 1] - this.ys[i])
                          / this.intervals[i] - (this.ys[i] - this.ys[i - 1])
                          / this.intervals[i - 1]);
        }
      // Second derivatives at both ends are zero.
      this.secondDerivs[1] = 0f;
      // Natural boundary: second derivatives at the first and last points are fixed at 0, so only
      // interior rows 2..size-1 are solved.
      this.secondDerivs[size] = 0f;

      // Forward elimination.
      for (int i = 2; i < size-1; i++) {
          // Thomas algorithm forward sweep: eliminates the sub-diagonal using the previous row's
          // pivot.
          this.rhs[i+1] = this.rhs[i+1] - this.intervals[i]*this.rhs[i]/this.diagonal[i];
          this.diagonal[i+1] = this.diagonal[i+1] - this.intervals[i]*this.intervals[i]/this.diagonal[i];
      }
      // Calculate second drivs.
      for (int i = size-1; i > 1; i--) {
    	  this.secondDerivs[i] = (this.rhs[i] - this.intervals[i] * this.secondDerivs[i+1])/this.diagonal[i];
      }
    }
    
    /**
     * Interpolates the value of Y = f(X) for given X.
     * 
     * @param x The X value.
     * @return The interpolated Y = f(X) value.
     */
    public float interpolate(float x) {
        // Find the interval containing x
        int ii = 1;

        // Linear scan for the last point below x; an exact hit on a knot returns its y directly. x
        // below the first knot extrapolates from interval 1.
        for (int i = 1; i < this.xs.length-2; i++) {
          if (x == this.xs[i+1]) {
        	  return ys[i+1];
          }
          if (x > this.xs[i+1]) {
              ii = i+1;
              continue;
          }
              // Terminate the search
              break;
        }
        
        float i = this.intervals[ii];
      // Weights of the interval's end points
      float b = (x - this.xs[ii]) / i;
      float a = 1.0f - b;
      float d = this.intervals[ii] * this.intervals[ii];
      float Aj = cubicTerm(a);
      float Bj = cubicTerm(b);
      float Cj = a;
      float Dj = b;
      // Si = ( Aj.Mj + Bj.Mj+1 )*di^2 / 6 + Cj.yj + Dj.yj+1
      float c1 = this.secondDerivs[ii+1]*Bj;
      float c2 = this.secondDerivs[ii]*Aj;
      float xi = (c1 + c2)*d / 6;
      float yi = Cj*this.ys[ii] + Dj*this.ys[ii+1];
      float Si = xi + yi;
      return Si;
    }
    
    /**
     * The cubic term function (X^3-X).
     * @param x The x value.
     * @return The cubic term.
     */
    private final float cubicTerm(float x) {
      return (x*x*x)-x;
    }
}
