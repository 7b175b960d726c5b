/**
 * Traces an initial contour through a gradient image of row_supp by col_supp pixels and stores one
 * row-major index per column in snake. Rows 1 to row_supp-2 are scanned top-down, and the flag
 * array c marks columns already claimed. A column is claimed at its first pixel whose unsigned
 * gradient reaches tg*prop. It can also be claimed when an adjacent column is already claimed,
 * taking whichever of this pixel and the one above or below has the larger gradient. Columns never
 * claimed keep index 0.
 */
public class AddIntima {
	private byte imagegradient[];
	private int tg;
	private int row_supp;
	private int col_supp;
	private int snake[];
	private double prop;
	
	public AddIntima(byte imagegradient[],int tg, int row_supp, int col_supp, double prop){
		this.imagegradient=imagegradient;
		this.tg=tg;
		this.row_supp=row_supp;
		this.col_supp=col_supp;
		this.snake=new int[this.col_supp];
		this.prop=prop;
	}
	
	public int[] createIntima(){
		int i,j,num,x,m;
		int c[]= new int[this.col_supp+2]; //put 2 zeros on the sides
				
		for(int k1=0;k1<this.col_supp+2;k1++){
			c[k1]=0;
		}
		for(i=1;i<this.row_supp-1;i++)
		{
			x=1;
			for(j=0;j<this.col_supp;j++)
			{
				
				num=i*this.col_supp+j;
				m=j+1;
				if(c[m]==1){ 
					x=1;
				}else{
						// Gradient bytes are read as 0..255. Example: with tg 100 and prop 0.8,
						// any pixel of 80 or more is claimed.
						if((imagegradient[num]&0xff)>=this.tg*this.prop){
							this.snake[j]=num;
							c[m]=1;
							x=0;
						}else{
							if(c[m+1]==1&(c[m-1]==1)&(x^1)==1){
								if((imagegradient[num-this.col_supp]&0xff)>(imagegradient[num]&0xff))
								{
									this.snake[j]=num-this.col_supp;
									c[m]=1;
								}else{
									this.snake[j]=num;
									c[m]=1;
								}
							}else if(c[m+1]==1&(c[m-1]==1)&(x==1)){
								if((imagegradient[num-this.col_supp]&0xff)>(imagegradient[num]&0xff)){
									this.snake[j]=num-this.col_supp;
									c[m]=1;
								}else if((imagegradient[num+this.col_supp]&0xff)>(imagegradient[num]&0xff)){
									this.snake[j]=num+this.col_supp;
									c[m]=1;
								}else{
									this.snake[j]=num;
									c[m]=1;
								}
							}else{
								if(c[m+1]==1){
									if((imagegradient[num-this.col_supp]&0xff)>(imagegradient[num]&0xff)){
										this.snake[j]=num-this.col_supp;
										c[m]=1;
										// Stepping i back makes the remaining columns of this pass
										// read the row above, and the outer loop's increment then
										// repeats the current row.
										i=i-1;
									}else{
										this.snake[j]=num;
										c[m]=1;
									}
								}else if((c[m-1]==1)&(x==1)){ 
										// voltar a linha anterior testar novamente a energia.
									if((imagegradient[num-this.col_supp]&0xff)>(imagegradient[num]&0xff)){
										this.snake[j]=num-this.col_supp;
										c[m]=1;
										i=i-1;
										x=0;
									}else{
										this.snake[j]=num;
										c[m]=1;
										x=0;
									}
								}else{
									x=1;
		
								}
							}
						}
					
						
				}
			}
			
		}
		
		return this.snake;
	}
	
}
