/**
 * Scans each column of a row-major gradient image (width col_supp) downward from a starting index
 * and records per column the first pixel where the vertical gradient turns negative, filling gaps
 * from already-found neighbours. createLimit loops rows outer and columns inner, sharing one flag
 * array and one endLitume switch across all columns; columns never resolved keep index 0.
 */
public class SearchLimit {
    private int row_supp, col_supp;
    private double[] grad_y;
    private int[] adventitia, intima;

    public SearchLimit(int r_supp, int c_supp, double[] grad, int[] litume) {
        row_supp = r_supp;
        col_supp = c_supp;
        grad_y = grad;

        // Only the first c_supp entries of litume are copied, so it must hold at least that many;
        // grad is kept by reference.
        intima = new int[c_supp];
        for (int i = 0; i < c_supp; i++) {
            intima[i] = litume[i];
        }
        adventitia = new int[c_supp];
    }

    /**
     * True exactly when the gradient value at p_start is below zero.
     */
    private boolean analizza(double[] gradiente, int p_start, int col_supp2) {
        if ((gradiente[p_start] < 0d)){
            return true;
        }
        return false;
    }

    public int[] createLimit() {
        // One slot per column plus a padding slot at each end that is never set, so flag_x ± 1
        // stays in bounds and edge neighbour tests read 0, keeping adventitia[col ± 1] in range.
        int[] litume_flg = new int[col_supp+2];
        for (int i = 0; i < col_supp+2; i++) {
            litume_flg[i] = 0;
        }
        boolean endLitume = false;

        for (int row = 3; row < row_supp - 3; row++) {
            for (int col = 0; col < col_supp; col++) {
                int flag_x = col+1;
                int litume = intima[col];
                // Row of the starting pixel minus one; e.g. col_supp 100 and litume 250 give 1, so
                // p_start = 250 + row·100 and rows stop before row_supp − 4.
                int litumepos = (litume / col_supp) - 1;
                if (row < (row_supp - litumepos - 3)) {
                    int p_start = litume + (row) * col_supp;
                    // A set column is never revisited; meeting one sets endLitume for the columns
                    // that follow.
                    if (litume_flg[flag_x] == 1) {
                        endLitume = true;
                    } else {
                        if ((analizza(grad_y, p_start, col_supp))) {
                            adventitia[col] = p_start + col_supp;
                            litume_flg[flag_x] = 1;
                            endLitume = false;

                        } else if (((litume_flg[flag_x + 1] == 1) & (litume_flg[flag_x - 1] == 1) & (!(endLitume)))) {
                            //rilevati due pixel del limite adiacenti
                            if (grad_y[p_start - col_supp] > grad_y[p_start]) {
                                adventitia[col] = p_start - col_supp + col_supp;
                                litume_flg[flag_x] = 1;
                            } else {
                                adventitia[col] = p_start + col_supp;
                                litume_flg[flag_x] = 1;
                            }
                        } else if (((litume_flg[flag_x + 1] == 1) & (litume_flg[flag_x - 1] == 1) & (endLitume))) {
                            double g1 = grad_y[p_start - col_supp];
                            double g0 = grad_y[p_start];
                            double g2 = grad_y[p_start + col_supp];
                            if (g1 > g0) {
                                adventitia[col] = p_start - col_supp + col_supp;
                                litume_flg[flag_x] = 1;
                            } else if (g2 > g0) {
                                adventitia[col] = p_start + col_supp + col_supp;
                                litume_flg[flag_x] = 1;
                            } else {
                                adventitia[col] = p_start + col_supp;
                                litume_flg[flag_x] = 1;
                            }
                        } else if (litume_flg[flag_x + 1] == 1) {
                            // Right neighbour already set: take one pixel left of its result, one
                            // row down.
                            adventitia[col] = (adventitia[col + 1] - 1) + col_supp;
                            litume_flg[flag_x] = 1;
                        } else if ((litume_flg[flag_x - 1] == 1) & (endLitume)) {
                            if (((adventitia[col - 1] + 1) > intima[col])) {
                                adventitia[col] = (p_start + col_supp + col_supp);
                                litume_flg[flag_x] = 1;
                            } else {
                                adventitia[col] = (adventitia[col - 1] + 1) + col_supp;
                                litume_flg[flag_x] = 1;
                            }
                        } else {
                            endLitume = true;
                        }

                    }
                }
            }
        }

        return adventitia;
    }
}
