/*
 * Picks a gray-level threshold from an ImageJ histogram by maximum entropy. Each level c splits
 * the normalized histogram into levels 0..c and c+1..end, and each part's Shannon entropy is taken
 * relative to that part's own mass. The level with the largest sum of the two entropies is
 * returned.
 */
import ij.process.ImageProcessor;

public class EntropyThreshold {
	
	private ImageProcessor imageProcessor;
	public EntropyThreshold(ImageProcessor imageProcessor){
		this.imageProcessor=imageProcessor;
	}
	
	public int entropySplit()
	    {
	        int[] bins = this.imageProcessor.getHistogram();
			double bigs = 0.0;
	        for (int c=0; c<bins.length; c++ )
		        {
	            bigs += bins[c];
		        }

			// An all-zero histogram would make every normalized bin divide by zero, so it is
			// rejected.
			if (bigs == 0)
		        {
	            throw new IllegalArgumentException( "Empty histogram: sum of all bins is zero." );
		        }
			
		    double[] pix = new double[bins.length];
		    for (int c = 0; c < bins.length; c++)
		        {
		            pix[c] = bins[c] / bigs;
		        }
			
			double[] P1 = new double[bins.length];
			P1[0] = pix[0];
				
			for (int c = 1; c < bins.length; c++)
		        {
	            P1[c] = P1[c-1] + pix[c];
		        }
			// Double.MIN_VALUE is the smallest positive double, so only zero-mass bins and parts
			// are skipped, which keeps log away from zero.
			double eps = Double.MIN_VALUE;
			double[] h1 = new double[bins.length];
			double[] h2 = new double[bins.length];
			
			for (int c = 0; c < bins.length; c++)
		        {
	            // Entropy for black part
	            if (P1[c] > eps)
		            {
	                double h = 0.0;
	                for (int i = 0; i <= c; i++)
	                {
	                    if (pix[i] > eps)
		                    {
	                        // Example: bins {1,1,2} give pix {0.25,0.25,0.5}. At c=1, P1=0.5 and
	                        // h1=ln 2≈0.693, while the upper part holds one bin, so h2=0.
	                        h -= ( ( pix[i] / P1[c] ) * Math.log( pix[i] / P1[c] ) );
		                    }
	                }
					
	                h1[c] = h;
	            }else{
	                h1[c] = 0.0; 
	            }
				
			   // Entropy for white part
		       double p2 = 1 - P1[c];
			   if (p2 > eps)
		            {
	                double h = 0.0;
	                for (int i = c+1; i < bins.length; i++)
	                {
	                    if (pix[i] > eps)
		                    {
	                        h -=  ( ( pix[i] / p2 ) * Math.log( pix[i] / p2 ) );
		                    }
	                }
					
	                h2[c] = h;
	            }else{    
	                h2[c] = 0.0; 
	            }
			}
			
			
			double max = h1[0] + h2[0];
			int thresh = 0;
			
			for (int c = 1; c < bins.length; c++)
		        {
	            double sum = h1[c] + h2[c];
	            // Strict > keeps the lowest level among equal sums.
	            if (sum > max)
		            {
	                max = sum;
	                thresh = c;
		            }
			}
			return thresh;
		}
}
