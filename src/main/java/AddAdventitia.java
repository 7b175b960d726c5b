/**
 * Moves a boundary down a support grid of col_supp columns by greedy energy descent. Each limit
 * entry is a row-major index row*col_supp+col, one per column. Every round tries moving each free
 * column one row down, applies the last move that lowers the total from get_Functional, and stops
 * when no move lowers it. Per column, getEnergy adds alfa times a squared row gap to a neighbor
 * and beta times a squared second difference of distances from the grid origin, then subtracts
 * gamma times calculateExternal. Both descent methods write into the caller's limit array, which
 * getAdventitia returns.
 */
public class AddAdventitia {
	
	private double derivative_xy[];
	private double derivative_y[];
	private int y_min;
	private int y_max;
	private int x1;
	private int cols;
	private int rows;
	private int col_supp;
	private int row_supp;
	private int adventitia[];
	private double average;
	private double alfa;
	private double beta;
	private double gamma;
	private double energy;
	private int limit[];
	private int point[];
	
	public AddAdventitia(double derivative_xy[],double derivative_y[],int y_min,int y_max,int x1,int cols,int rows){
		this.derivative_xy=derivative_xy;
		this.derivative_y=derivative_y;
		this.y_min=y_min;
		this.y_max=y_max;
		this.cols=cols;
		this.rows=rows;
		this.x1=x1;
	}
	
	public void adventitia(int limit[],int col_supp,int row_supp, double view[],double alfa,double beta,double gamma, int point[], int pointCount){
		this.alfa=alfa;
		this.beta=beta;
		this.gamma=gamma;
		this.col_supp=col_supp;
		this.limit=limit;
		this.adventitia= new int[col_supp];
		this.row_supp=row_supp;
		int colChanged=0;
		this.energy=this.get_Functional(this.limit);
		double energyNow[]= new double[col_supp];
		// greedy descent: move one column down per step while the energy decreases
		do{
			for(int i=0;i<col_supp;i++){
				// A column is tried only if its row after the move stays below row_supp-1; an untried
				// column scores the current energy, so it is never chosen.
				energyNow[i]=this.energy;
				if(!(this.row_supp-1-(this.limit[i]+col_supp)/col_supp<=0)){
					// The trial is made on this.limit itself because calculateContinuity and
					// calculateSmooth read neighbors from this.limit, not from get_Functional's
					// argument, and it is undone right after scoring.
					this.limit[i]+=col_supp;
					energyNow[i]=this.get_Functional(this.limit);
					this.limit[i]-=col_supp;
				}
			}
			boolean fixed[]= new boolean[col_supp];
			for(int i=0;i<col_supp;i++ ){
				fixed[i]=false;
			}
			// Example: with energy 10 and trial energies {9, 10, 8}, column 2 is picked, because
			// it is the last lower one, not because it is the lowest.
			colChanged=this.get_ColChanged(energyNow,fixed);
			if(colChanged<0){
				break;
			}
			else{
				this.limit[colChanged]+=col_supp;
				// Each accepted move strictly lowers the energy, and rows only grow while staying
				// below row_supp-1, so the loop ends.
				this.energy=energyNow[colChanged];
			}
			
		}while(true);
		
	}
	public void adventitia_priori(int limit[],int col_supp,int row_supp, double view[],double alfa,double beta,double gamma, int point[], int pointCount){
		this.gamma=gamma;
		this.col_supp=col_supp;
		this.limit=limit;
		this.adventitia= new int[col_supp];
		this.row_supp=row_supp;
		// alfa is multiplied by 300 in this method only, which weights the continuity term more
		// heavily than in adventitia.
		this.alfa=alfa*300.0;
		this.beta=beta;
		int colChanged=0;
		boolean fixed[]= new boolean[col_supp];
		for(int i=0;i<col_supp;i++ ){
			fixed[i]=false;
		}
		// Each point is a grid index that pins its own column and up to two columns on each side,
		// all at its row. Example with col_supp 10: point 34 (row 3, column 4) pins columns 2..6
		// to 32..36, and point 30 pins only columns 0..2.
		for(int i=0;i<pointCount;i++){ //defini os pontos fixos
			if(point[i]%col_supp-2>=0){
				fixed[point[i]%col_supp-2]=true;
				this.limit[point[i]%col_supp-2]=point[i]-2;
			}
			if(point[i]%col_supp-1>=0){
				fixed[point[i]%col_supp-1]=true;
				this.limit[point[i]%col_supp-1]=point[i]-1;
			}
			fixed[point[i]%col_supp]=true;
			this.limit[point[i]%col_supp]=point[i];
			if(point[i]%col_supp+1<col_supp){
				fixed[point[i]%col_supp+1]=true;
				this.limit[point[i]%col_supp+1]=point[i]+1;
			}
			if(point[i]%col_supp+2<col_supp){
				fixed[point[i]%col_supp+2]=true;
				this.limit[point[i]%col_supp+2]=point[i]+2;
			}
			
		}
		this.energy=this.get_Functional(this.limit);
		double energyNow[]= new double[col_supp];
		do{
			for(int i=0;i<col_supp;i++){
				energyNow[i]=this.energy;
				if(!fixed[i]){
					if(!(this.row_supp-1-(this.limit[i]+col_supp)/col_supp<=0)){
						this.limit[i]+=col_supp;
						energyNow[i]=this.get_Functional(this.limit);
						this.limit[i]-=col_supp;
					}
				}
			}
			colChanged=this.get_ColChanged(energyNow,fixed);
			if(colChanged<0){
				break;
			}
			else{
				if(!fixed[colChanged]){
					this.limit[colChanged]+=col_supp;
					this.energy=energyNow[colChanged];
				}
			}
			
		}while(true);
		
	}
	
	/**
	 * Uses the left neighbor, or the right one for column 0, so col_supp must be at least 2. The
	 * subtraction is divided as int before widening, which truncates: with col_supp 10 and point
	 * 34, neighbor 54 gives continuity 4 and neighbor 53 gives 1.
	 */
	public double calculateContinuity(int point,int index ){
		double continuity=0;
		int neighbor;
		if(index==0){
			neighbor=this.limit[index+1];
		}
		else{ 
			neighbor=this.limit[index-1];
		}
		double d=(neighbor-point)/this.col_supp;
		continuity=(d*d);
		return continuity;
	}
	
	/**
	 * Converts the grid index to row i and column j and centres a 7x7 window on image pixel
	 * (y_min+i, x1+j). k is not bounds-checked, so the window needs three pixels of margin on
	 * every side.
	 */
	public double calculateExternal(int point){
		double external=0;
			int i;
			int j;
			i=point/this.col_supp;
			j=point%this.col_supp;
			int k;
			
			double d2xy;
			d2xy=0;
			double kernel_wt= 0;
			double wt_sum=0;
			
				for(int i1=0;i1<7;i1++){
					for(int j1=0;j1<7;j1++){
					k= (this.y_min+i)*this.cols+this.x1+j-3*this.cols-3+i1*this.cols+j1;
					// Weights halve per ring going outward from the centre (1, 1/2, 1/4, 1/8) and
					// sum to 12 over the 49 cells, so wt_sum, which adds each weight twice, ends
					// at 24.
					if(i1==0||i1==6||j1==0||j1==6){
						kernel_wt=1.0/8;
					}
					else if(i1==1||i1==5||j1==1||j1==5){
						kernel_wt=1.0/4;
					}
					else if(i1==2||i1==4||j1==2||j1==4){
						kernel_wt=1.0/2;
					}
					else{
						kernel_wt=1;
					}
					d2xy=d2xy+kernel_wt*this.derivative_xy[k]+2*kernel_wt*this.derivative_y[k];
					wt_sum=wt_sum+kernel_wt+kernel_wt;
				}
			}
			// This is a negated weighted mean. getEnergy subtracts gamma times it, so higher
			// derivative values raise the energy.
			external=-(d2xy)/wt_sum;
			
		return external;
	}
	
	/**
	 * Squares left + right - 2*current of each point's Euclidean distance from the grid origin,
	 * and the end columns use their single neighbor twice. Example: current (2,4) with neighbors
	 * (2,3) and (2,5) gives 3.606+5.385-8.944 = 0.047, about 0.0022 once squared.
	 */
	public double calculateSmooth(int point,int index){
		double smooth=0;
		double neighbor_1;
		double neighbor1=0;
		double curr_pt=0;
		int i=0;
		int i1=0;
		int i2=0;
		int j=0;
		int j1=0;
		int j2=0;
		i=point/this.col_supp;
		j=(point%this.col_supp);
		if(index==0){
			i2=this.limit[index+1]/this.col_supp;
			j2=(this.limit[index+1]%this.col_supp);
			i1=this.limit[index+1]/this.col_supp;
			j1=(this.limit[index+1]%this.col_supp);
		}
		else if(index==this.col_supp-1){
			i2=this.limit[index-1]/this.col_supp;
			j2=(this.limit[index-1]%this.col_supp);
			i1=this.limit[index-1]/this.col_supp;
			j1=(this.limit[index-1]%this.col_supp);
		}
		else{
			i2=this.limit[index-1]/this.col_supp;
			j2=(this.limit[index-1]%this.col_supp);
			i1=this.limit[index+1]/this.col_supp;
			j1=(this.limit[index+1]%this.col_supp);
		}
		neighbor1=Math.sqrt(i2*i2+j2*j2);
		curr_pt=-(2)*Math.sqrt(i*i+j*j);
		neighbor_1=Math.sqrt(i1*i1+j1*j1);
		smooth=(neighbor1+curr_pt+neighbor_1);
		smooth=smooth*smooth;
		return smooth;
	}
	
	public int[] getAdventitia(){
		return this.limit;
	}
	
	private double getEnergy(int point,int index){
		return alfa*calculateContinuity(point,index)+beta*calculateSmooth(point,index)-gamma*calculateExternal(point);
	}
	 
	// returns the last free column whose trial energy is below the current energy, or -1
	private int get_ColChanged(double energyTemp[],boolean fix[]){
		int colChanged=-1;
			for(int i=0;i<this.col_supp;i++){
				if(energyTemp[i]<this.energy&!fix[i]){
					colChanged=i;
				}
			}
		return colChanged;
	}
	 
	private double get_Functional(int limit[]){
		double energy=0;
		for(int i=0;i<this.col_supp;i++){
			energy+=this.getEnergy(limit[i],i);
		}
		return energy;
	}
}
